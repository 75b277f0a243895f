/*
 * Looks up the user behind an access token by POSTing to a check endpoint with HTTP Basic client
 * credentials, then hands either an MRGSUser or an MRGSError to the caller's callback. getUser
 * moves the work onto a background thread. There, executeRequest builds the client through
 * createRequest, getPath and getAuthParam and folds every outcome into a pair holding either the
 * body or an error. tryParseAsError turns a 200 reply that carries an "error" key into a failure.
 * Instances hold only the final values given to the constructor.
 */
package ru.pelraro.mrgservice.mygames.request;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class RqCheck {
	private static final String PATH = "https://o2-ac.my.games/check";
	private final String token;
	private final String clientId;
	private final String clientSecret;

	public RqCheck(final String token, final String clientId, final String clientSecret) {
		this.token = token;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	private String getPath() {
		// Locale.US keeps the formatting independent of the device locale. The token goes in the
		// query string, not in the request body.
		return String.format(Locale.US, "%s?access_token=%s", PATH, token);
	}

	private MRGSRestClient createRequest() {
		final MRGSRestClient client = new MRGSRestClient(getPath());
		client.setConnectionTimeout(5000);
		client.setSocketTimeout(5000);
		// The Authorization header carries the client id and secret, while the access token
		// travels only in the URL.
		client.AddHeader("Authorization", getAuthParam());
		return client;
	}

	/**
	 * Returns at once. The callback is invoked from inside the runnable passed to
	 * MRGSThreadUtil.invokeInBackground, not on the caller's thread.
	 */
	public void getUser(final MRGSAuthentication.UserCallback callback){
		MRGSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
				final MRGSPair<String, MRGSError> result = executeRequest(MRGSRestClient.RequestMethod.POST);
				// A non-empty body means executeRequest found no error. Otherwise the paired error
				// is forwarded.
				if(!MRGSStringUtils.isEmpty(result.first)) {
					// A body that is not a JSON object reads as an empty map, which ends in error 55.
					final MRGSMap parsed = MRGSJson.mapWithString(result.first);
					final MRGSMap map = parsed != null ? parsed : new MRGSMap();
					// user_id is cast to Integer and turned into text, so 42 becomes "42". An
					// absent key leaves uid empty, which leads to error 55.
					final String uid = map.containsKey("user_id") ? String.valueOf((Integer) map.get("user_id", 0)) : "";
					final String name = (String) map.get("username", "");
					if(!MRGSStringUtils.isEmpty(uid)){
						MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
						user.setId(uid);
						// Only the second name slot is filled, with the username, or "" when the
						// key is absent.
						user.setName("", name, "", "", "");
						callback.onSuccess(user);
					} else {
						callback.onError(new MRGSError(55, "can not get user info from request"));
					}
				} else {
					// Every failure path in executeRequest sets the error side, so this branch
					// forwards that error.
					if(result.second != null){
						callback.onError(result.second);
					}
				}
			}
		});
	}

	/**
	 * Returns a pair with exactly one side set: the non-empty body on success, or an error. The
	 * error is 57 for no reachability or a timeout, the HTTP status for any other non-200 reply,
	 * -1 for an empty body or a thrown exception, and 55 from tryParseAsError.
	 */
	private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod method) {
		if (MRGSDevice.instance().getReachability() > 0) {
			try {
				MRGSRestClient client = createRequest();
				client.Execute(method);
				// Only 200 counts as success. For example, a 204 reply falls into the else branch
				// and comes back as error 204.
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
	 * A body that parses to a map with an "error" key becomes error 55, with that value as its
	 * message, even after HTTP 200. Any other body, including one that does not parse to a map,
	 * yields empty.
	 */
	private Optional<MRGSError> tryParseAsError(String json) {
		final MRGSMap inputMap = MRGSJson.mapWithString(json);
		if (inputMap != null && inputMap.containsKey("error")) {
			return Optional.of(new MRGSError(55, (String) inputMap.get("error")));
		}
		return Optional.empty();
	}


	private String getAuthParam() {
		// For client id "app" and secret "s3", the joined text "app:s3" encodes to "Basic
		// YXBwOnMz". NO_WRAP keeps the header value on one line.
		return "Basic " + Base64.encodeToString((clientId + ":" + clientSecret).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

}
