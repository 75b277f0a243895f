/*
 * Trades an authorization code for an access token and refresh token by POSTing an
 * authorization_code grant with HTTP Basic client credentials. The result goes to an
 * MRGSLoginCallback as MRGSCredentials or as an MRGSError. getToken runs on a background thread
 * and calls executeRequest, which builds the client through createRequest, getPath and
 * getAuthParam. executeRequest returns either the body or an error, and tryParseAsError turns a
 * 200 reply with an "error" key into a failure. Unlike the refresh request, both tokens here come
 * from the reply.
 */
package ru.pelraro.mrgservice.mygames.request;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class RqToken {
	private static final String PATH = "https://o2-ac.my.games/token";
	private final String code;
	private final String clientId;
	private final String clientSecret;

	public RqToken(final String code, final String clientId, final String clientSecret) {
		this.code = code;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	private String getPath() {
		// Both grant_type and the code go in the query string. Locale.US keeps the formatting
		// independent of the device locale.
		return String.format(Locale.US, "%s?grant_type=authorization_code&code=%s", PATH, code);
	}

	private MRGSRestClient createRequest() {
		final MRGSRestClient client = new MRGSRestClient(getPath());
		client.setConnectionTimeout(5000);
		client.setSocketTimeout(5000);
		// The Authorization header carries only the client id and secret.
		client.AddHeader("Authorization", getAuthParam());
		return client;
	}

	/**
	 * Returns at once. The callback is invoked from the background runnable, and it gets error 54
	 * unless the reply holds a non-empty access_token, a non-empty refresh_token and a positive
	 * expires_in.
	 */
	public void getToken(final MRGSLoginCallback callback){
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
				final MRGSPair<String, MRGSError> result = executeRequest(MRGSRestClient.RequestMethod.POST);
				if(!MRGSStringUtils.isEmpty(result.first)) {
					// A body that is not a JSON object reads as an empty map, which ends in error 54.
					final MRGSMap parsed = MRGSJson.mapWithString(result.first);
					final MRGSMap map = parsed != null ? parsed : new MRGSMap();
					final String token = (String) map.get("access_token", "");
					final String refresh = (String) map.get("refresh_token", "");
					// expires_in is cast to Integer and defaults to 0 when absent, and 0 fails the
					// check below.
					final int expire = (Integer) map.get("expires_in", 0);
					// All three fields must be present. A reply with an access token but no
					// refresh token still ends in error 54.
					if(!MRGSStringUtils.isEmpty(token) && !MRGSStringUtils.isEmpty(refresh) && expire > 0) {
						// The expiry is MRGS.timeUnix() plus expires_in: if timeUnix() returns
						// 1,000,000 and expires_in is 3600, the stored value is 1,003,600.
						MRGSAuthInfo authInfo = new MRGSAuthInfo(
								MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames,
								token,
								refresh,
								MRGS.timeUnix() + expire
						);
						MRGSCredentials credentials = new MRGSCredentials();
						credentials.setAuthInfo(authInfo);
						callback.onSuccess(credentials);
					} else {
						callback.onError(new MRGSError(54, "Can not obtain token"));
					}
				} else {
					// Every failure path in executeRequest sets the error side, so this branch
					// forwards that error.
					if (result.second != null) {
						callback.onError(result.second);
					}
				}
			}
		});
	}

	/**
	 * Returns a pair with exactly one side set: the non-empty body, or an error. The error is 57
	 * for no reachability or a timeout, the HTTP status for any other non-200 reply, -1 for an
	 * empty body or a thrown exception, and 55 from tryParseAsError.
	 */
	private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod method) {
		if (MRGSDevice.instance().getReachability() > 0) {
			try {
				MRGSRestClient client = createRequest();
				client.Execute(method);
				// Only 200 counts as success, so any other status, including another 2xx, comes
				// back as an error carrying that status.
				if (client.getResponseCode() == 200) {
					String data = client.getResponse();
					if (!MRGSStringUtils.isEmpty(data)) {
						Optional<MRGSError> error = tryParseAsError(data);
						if (error.isPresent()) {
							return new MRGSPair<String, MRGSError>(null, error.get());
						}
						return new MRGSPair<String, MRGSError>(data, null);
					} else {
						return new MRGSPair<String, MRGSError>(null, new MRGSError(-1, "Data is empty"));
					}
				} else {
					// A timeout reports the same code 57 as missing reachability.
					if (client.isTimeout()) {
						return new MRGSPair<String, MRGSError>(null, new MRGSError(57, "No connection"));
					} else {
						return new MRGSPair<String, MRGSError>(null, new MRGSError(client.getResponseCode(), "HTTP Response error"));
					}
				}
			} catch (Throwable e) {
				return new MRGSPair<String, MRGSError>(null, new MRGSError(-1, e.getMessage()));
			}
		} else {
			return new MRGSPair<String, MRGSError>(null, new MRGSError(57, "No connection"));
		}
	}

	/**
	 * A map with an "error" key becomes error 55, with that value as its message, even after HTTP
	 * 200. A body that does not parse to a map yields empty and is handed on as data.
	 */
	private Optional<MRGSError> tryParseAsError(String json) {
		final MRGSMap inputMap = MRGSJson.mapWithString(json);
		if (inputMap != null && inputMap.containsKey("error")) {
			return Optional.of(new MRGSError(55, (String) inputMap.get("error")));
		}
		return Optional.empty();
	}


	private String getAuthParam() {
		// For client id "app" and secret "s3", the header value is "Basic YXBwOnMz". NO_WRAP keeps
		// it on one line.
		return "Basic " + Base64.encodeToString((clientId + ":" + clientSecret).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

}
