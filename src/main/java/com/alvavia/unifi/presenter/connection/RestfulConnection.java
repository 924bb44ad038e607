/*
 * Wraps a Retrofit client that talks HTTPS to a controller host and to sign-on and cloud
 * endpoints, turning each public method call into one asynchronous request. The constructor builds
 * the client from the host and optional port that IRestfulUser supplies. Every request method
 * first checks that client, adds "Bearer " plus the user's access token as a header where the
 * endpoint takes one, and enqueues the call. Each Retrofit callback is re-posted to the Handler
 * from IMainService.getConnectionSenderHandler, and the posted task reports the outcome to
 * IRestfulListener. The report is tagged with an IConnectionListener.Topic and, for per-device or
 * per-group calls, often the affected object. destroy clears the user and listener, after which
 * pending results no longer reach a listener.
 */
package com.alvavia.unifi.presenter.connection;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.alvavia.unifi.presenter.controller.SerializableControllerDevice;
import com.alvavia.unifi.presenter.controller.SerializableControllerGroup;
import com.alvavia.unifi.presenter.device.ControllerDevice;
import com.alvavia.unifi.presenter.device.ControllerGroup;
import com.alvavia.unifi.presenter.device.Sensor;
import com.alvavia.unifi.presenter.listener.IConnectionListener;
import com.alvavia.unifi.presenter.service.IMainService;
import com.alvavia.unifi.presenter.utility.DeviceGroup;
import com.alvavia.unifi.presenter.utility.HttpClient;
import com.alvavia.unifi.presenter.utility.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One instance serves one host, because the base URL is fixed when mRetrofit is built in the
 * constructor and never rebuilt. Switching host or port means creating a new instance.
 */
public class RestfulConnection {

	private static final String TAG = "RestfulConnection";
	/**
	 * Stays null when the constructor's build step throws. Every request method tests it first:
	 * device and group calls report "mRetrofit is null" through onFailure, while the sign-on and
	 * cloud calls only log and return.
	 */
	private Retrofit mRetrofit;

	/**
	 * Supplies the Handler that every callback posts to. It is set once in the constructor and not
	 * cleared by destroy. Each callback skips delivery entirely if it is null.
	 */
	private IMainService mIMainService;
	/**
	 * Source of host, port and both tokens. destroy sets it to null, so any request method that
	 * reads a token from it must not be called after destroy.
	 */
	private IRestfulUser mIRestfulUser;
	/**
	 * Receives every outcome. destroy clears it, which is why each posted task checks it for null
	 * before calling. The early mRetrofit-null returns call it without that check.
	 */
	private IRestfulListener mIRestfulListener;

	public RestfulConnection(IMainService mainService, IRestfulUser user, IRestfulListener listener) {
		mIMainService = mainService;
		mIRestfulUser = user;
		mIRestfulListener = listener;

		try {
			OkHttpClient okHttpClient = HttpClient.getInstance().build();
			// The scheme is fixed to HTTPS; only the host and port come from the user.
			String protocol = "https://";
			String baseUrl = protocol + mIRestfulUser.getIp();
			// A null port leaves the colon out entirely. An empty port string is not tested for
			// and would produce a trailing colon.
			if (mIRestfulUser.getPort() != null) {
				baseUrl += ":" + mIRestfulUser.getPort();
			}
			// Retrofit rejects a base URL whose path does not end in '/' by throwing
			// IllegalArgumentException, so the slash is appended in both port cases.
			baseUrl += "/";
			// The Gson converter lets API interfaces declare typed results such as LogInResponse
			// or a list of groups. Endpoints typed as ResponseBody bypass it and are decoded by
			// hand where needed.
			mRetrofit =
					new Retrofit.Builder()
							.baseUrl(baseUrl)
							.addConverterFactory(GsonConverterFactory.create())
							.client(okHttpClient)
							.build();
		} catch (IllegalArgumentException e) {
			// Host text that Retrofit cannot parse makes the builder throw. mRetrofit is then left
			// null, and the failure is reported under the LogIn topic with no object, whatever the
			// caller meant to do next.
			Log.e(TAG, "RestfulConnection(), exception = " + e);
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.LogIn, e.getMessage());
		}
	}

	/**
	 * Drops the user and listener references. In-flight callbacks still run, but their listener
	 * checks fail, so their results are discarded. mIMainService and mRetrofit are kept.
	 */
	public void destroy() {
		mIRestfulUser = null;
		mIRestfulListener = null;
	}

	/**
	 * Sends the registration body without an Authorization header. Success means any HTTP status
	 * below 300, as judged by checkErrors, and is reported with a null message. Other statuses
	 * report the HTTP reason phrase from response.message().
	 */
	public void register(String email, String scope, String primaryRole,
	                     String startUrl, String product) {
		if (mRetrofit == null) {
			Log.e(TAG, "register(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Registration,
					"mRetrofit is null");
			return;
		}

		// Retrofit.create builds a fresh proxy of the API interface on each call. Every request
		// method below repeats this pattern instead of caching the proxy.
		Call<ResponseBody> registration = mRetrofit.create(RestfulApi.Registration.class).register(
				new RestfulApi.RegistrationBody(email, scope, primaryRole, startUrl, product));
		registration.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				// Retrofit always passes a response here, but the listener may already be gone.
				// This null guard on the service opens every callback in the class.
				if (mIMainService == null) {
					return;
				}
				// Posting moves the result off Retrofit's callback executor and onto the looper
				// thread of the connection sender handler, where every listener call in this class
				// is made.
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (checkErrors(response)) {
							if (mIRestfulListener != null) {
								mIRestfulListener.onResponse(null,
										IConnectionListener.Topic.Registration, null);
							}
						} else {
							if (mIRestfulListener != null) {
								mIRestfulListener.onFailure(null,
										IConnectionListener.Topic.Registration, response.message());
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "register(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null, IConnectionListener.Topic.Registration,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Posts username and password and expects a JSON LogInResponse. Only a body whose result field
	 * equals "success" counts as success, and the parsed object itself goes to the listener. A
	 * parsed body with any other result reports response.message(). For a non-2xx status Retrofit
	 * leaves body() null, so such replies take the "logInResponse is null" branch.
	 */
	public void logIn(String username, String password) {
		if (mRetrofit == null) {
			Log.e(TAG, "logIn(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.LogIn,
					"mRetrofit is null");
			return;
		}

		Call<RestfulApi.LogInResponse> logIn = mRetrofit.create(RestfulApi.LogIn.class).logIn(
				new RestfulApi.LogInBody(username, password));
		logIn.enqueue(new Callback<RestfulApi.LogInResponse>() {
			@Override
			public void onResponse(Call<RestfulApi.LogInResponse> call,
			                       final Response<RestfulApi.LogInResponse> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							RestfulApi.LogInResponse logInResponse = response.body();
							if (logInResponse != null) {
								// With the literal written first, a null result field reads as a
								// failure instead of throwing.
								if ("success".equals(logInResponse.getResult())) {
									if (mIRestfulListener != null) {
										mIRestfulListener.onResponse(null,
												IConnectionListener.Topic.LogIn, logInResponse);
									}
								} else {
									if (mIRestfulListener != null) {
										mIRestfulListener.onFailure(null,
												IConnectionListener.Topic.LogIn,
												response.message());
									}
								}
							} else {
								Log.e(TAG, "logIn(), onResponse(), message = logInResponse is null");
								if (mIRestfulListener != null) {
									mIRestfulListener.onFailure(null,
											IConnectionListener.Topic.LogIn,
											"logInResponse is null");
								}
							}
						} else {
							Log.e(TAG, "logIn(), onResponse(), message = response is null");
							if (mIRestfulListener != null) {
								mIRestfulListener.onFailure(null,
										IConnectionListener.Topic.LogIn,
										"response is null");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<RestfulApi.LogInResponse> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "logIn(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null, IConnectionListener.Topic.LogIn,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the token as the request's only argument; no Bearer prefix is added here. The outcome
	 * follows checkErrors: a status below 300 gives onResponse with a null message, and any other
	 * status gives onFailure with the reason phrase.
	 */
	public void authorize(String token) {
		if (mRetrofit == null) {
			Log.e(TAG, "authorize(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Authorization,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> authorize = mRetrofit.create(RestfulApi.Authorization.class).authorize(
				token);
		authorize.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (checkErrors(response)) {
							if (mIRestfulListener != null) {
								mIRestfulListener.onResponse(null,
										IConnectionListener.Topic.Authorization, null);
							}
						} else {
							if (mIRestfulListener != null) {
								mIRestfulListener.onFailure(null,
										IConnectionListener.Topic.Authorization,
										response.message());
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "logIn(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.Authorization, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Asks the controller to adopt one device, identified by its serializable id, with the command
	 * "adopt". Only transport failures reach the listener, tagged with the device. A received
	 * reply of any status produces no callback.
	 */
	public void adopt(final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "adopt(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Adopt,
					"mRetrofit is null");
			return;
		}

		Log.e(TAG, "adopt() is called, device = " + controllerDevice.getShowingName());

		// The Authorization header is "Bearer" plus a space plus the access token. Every device
		// and group command below builds it the same way.
		Call<ResponseBody> adoption = mRetrofit.create(RestfulApi.Adoption.class).adopt(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				controllerDevice.getSerializableControllerDevice().getId(),
				new RestfulApi.AdoptionBody("adopt"));
		adoption.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {

					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "adopt(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.Adopt, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Fetches the full device list as raw text and decodes it with Gson into
	 * SerializableControllerDevice objects. The list goes to the listener under GetDevices with no
	 * object attached.
	 */
	public void getDevices() {
		if (mRetrofit == null) {
			Log.e(TAG, "getDevices(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.GetDevices,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> getDevices = mRetrofit.create(RestfulApi.GetDevices.class).getDevices(
				"Bearer" + " " + mIRestfulUser.getAccessToken());
		getDevices.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						// A non-2xx reply has a null body(), so it lands in the "response is null"
						// branch even though a response exists.
						if (response != null && response.body() != null) {
							try {
								// string() reads and consumes the whole body, can be called only
								// once and may throw IOException. The text is therefore kept in
								// message for both logging and parsing.
								String message = response.body().string();
								Log.d(TAG, "getDevices(), onResponse(), message = " + message);
								// An anonymous TypeToken subclass captures the full generic type
								// ArrayList<SerializableControllerDevice>. Gson needs that type,
								// because a plain class literal loses the element type.
								Type listType =
										new TypeToken<ArrayList<SerializableControllerDevice>>() {
										}.getType();
								List<SerializableControllerDevice> serializableControllerDevices = new
										Gson().fromJson(message, listType);
								// Gson returns null for empty text or a literal JSON null, so a
								// 200 reply with body "" lands in the else branch. A body of "[]"
								// gives an empty list, which is reported as success.
								if (serializableControllerDevices != null) {
									if (mIRestfulListener != null) {
										mIRestfulListener.onResponse(null,
												IConnectionListener.Topic.GetDevices,
												serializableControllerDevices);
									}
								} else {
									Log.e(TAG, "getDevices(), onResponse(), message = " +
											"serializableControllerDevices is null");
									if (mIRestfulListener != null) {
										mIRestfulListener.onFailure(null,
												IConnectionListener.Topic.GetDevices,
												"serializableControllerDevices is null");
									}
								}

							} catch (IOException | JsonSyntaxException e) {
								// Malformed JSON throws JsonSyntaxException and a read error
								// throws IOException. Both collapse into the same "get exception"
								// message, with the detail kept only in the log.
								Log.e(TAG, "getDevices(), onResponse(), get exception = " + e);
								if (mIRestfulListener != null) {
									mIRestfulListener.onFailure(null,
											IConnectionListener.Topic.GetDevices, "get exception");
								}
							}
						} else {
							Log.e(TAG, "getDevices(), onResponse(), message = response is null");
							if (mIRestfulListener != null) {
								mIRestfulListener.onFailure(null,
										IConnectionListener.Topic.GetDevices,
										"response is null");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "getDevices(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.GetDevices,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Unlike getDevices, this lets the Gson converter decode the group list directly. On success
	 * the listener receives the whole Retrofit Response rather than the list, so it must call
	 * body() itself.
	 */
	public void getGroups() {
		if (mRetrofit == null) {
			Log.e(TAG, "getGroups(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.GetGroups,
					"mRetrofit is null");
			return;
		}

		// The call's type parameter makes Retrofit decode the JSON array through the Gson
		// converter before onResponse runs. A decode error would arrive in onFailure, not here.
		Call<List<SerializableControllerGroup>> getGroup = mRetrofit.create(
				RestfulApi.GetGroups.class).getGroups("Bearer" + " " + mIRestfulUser.getAccessToken());
		getGroup.enqueue(new Callback<List<SerializableControllerGroup>>() {

			@Override
			public void onResponse(Call<List<SerializableControllerGroup>> call,
			                       final Response<List<SerializableControllerGroup>> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							List<SerializableControllerGroup> serializableControllerGroups = response.body();
							if (serializableControllerGroups != null) {
								if (mIRestfulListener != null) {
									// The object passed is the Response wrapper, whose body was
									// just checked to be non-null.
									mIRestfulListener.onResponse(null,
											IConnectionListener.Topic.GetGroups, response);
								}
							} else {
								Log.e(TAG, "getGroups(), onResponse(), message = " +
										"serializableControllerGroups is null");
								if (mIRestfulListener != null) {
									mIRestfulListener.onFailure(null,
											IConnectionListener.Topic.GetGroups,
											"serializableControllerGroups is null");
								}
							}
						} else {
							Log.e(TAG, "getGroups(), onResponse(), message = response is null");
							if (mIRestfulListener != null) {
								mIRestfulListener.onFailure(null,
										IConnectionListener.Topic.GetGroups,
										"response is null");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<List<SerializableControllerGroup>> call,
			                      final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "getGroups(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.GetGroups, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Calls the same device-list endpoint as getDevices. The differences are the GetStatus topic
	 * and that the given device is passed along on success and on transport failure, so the
	 * listener can pick that device's entry out of the full list. Parse failures and null results
	 * are reported with a null object.
	 */
	public void getStatus(final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "getStatus(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.GetStatus,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> getDevices = mRetrofit.create(RestfulApi.GetDevices.class).getDevices(
				"Bearer" + " " + mIRestfulUser.getAccessToken());
		getDevices.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (response != null && response.body() != null) {
							try {
								String message = response.body().string();
								Log.d(TAG, "getStatus(), onResponse(), message = " + message);
								Type listType =
										new TypeToken<ArrayList<SerializableControllerDevice>>() {
										}.getType();
								List<SerializableControllerDevice> serializableControllerDevices = new
										Gson().fromJson(message, listType);
								if (serializableControllerDevices != null) {
									if (mIRestfulListener != null) {
										// The requested device is sent with the whole decoded
										// list; matching the device to its entry is left to the
										// listener.
										mIRestfulListener.onResponse(controllerDevice,
												IConnectionListener.Topic.GetStatus,
												serializableControllerDevices);
									}
								} else {
									Log.e(TAG, "getStatus(), onResponse(), message = " +
											"serializableControllerDevices is null");
									if (mIRestfulListener != null) {
										// This path passes a null object, unlike the success and
										// transport-failure paths, which carry the device.
										mIRestfulListener.onFailure(null,
												IConnectionListener.Topic.GetStatus,
												"serializableControllerDevices is null");
									}
								}

							} catch (IOException | JsonSyntaxException e) {
								Log.e(TAG, "getStatus(), onResponse(), get exception = " + e);
								if (mIRestfulListener != null) {
									mIRestfulListener.onFailure(null,
											IConnectionListener.Topic.GetStatus, "get exception");
								}
							}
						} else {
							Log.e(TAG, "getStatus(), onResponse(), message = response is null");
							if (mIRestfulListener != null) {
								mIRestfulListener.onFailure(null,
										IConnectionListener.Topic.GetStatus,
										"response is null");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "getDevices(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.GetStatus,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Same request, parsing and object handling as getStatus, reported under GetInfo. The listener
	 * tells the two apart only by topic.
	 */
	public void getInfo(final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "getInfo(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.GetInfo,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> getDevices = mRetrofit.create(RestfulApi.GetDevices.class).getDevices(
				"Bearer" + " " + mIRestfulUser.getAccessToken());
		getDevices.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (response != null && response.body() != null) {
							try {
								String message = response.body().string();
								Log.d(TAG, "getInfo(), onResponse(), message = " + message);
								Type listType =
										new TypeToken<ArrayList<SerializableControllerDevice>>() {
										}.getType();
								List<SerializableControllerDevice> serializableControllerDevices = new
										Gson().fromJson(message, listType);
								if (serializableControllerDevices != null) {
									if (mIRestfulListener != null) {
										mIRestfulListener.onResponse(controllerDevice,
												IConnectionListener.Topic.GetInfo,
												serializableControllerDevices);
									}
								} else {
									Log.e(TAG, "getInfo(), onResponse(), message = " +
											"serializableControllerDevices is null");
									if (mIRestfulListener != null) {
										mIRestfulListener.onFailure(null,
												IConnectionListener.Topic.GetInfo,
												"serializableControllerDevices is null");
									}
								}

							} catch (IOException | JsonSyntaxException e) {
								Log.e(TAG, "getInfo(), onResponse(), get exception = " + e);
								if (mIRestfulListener != null) {
									mIRestfulListener.onFailure(null,
											IConnectionListener.Topic.GetInfo, "get exception");
								}
							}
						} else {
							Log.e(TAG, "getInfo(), onResponse(), message = response is null");
							if (mIRestfulListener != null) {
								mIRestfulListener.onFailure(null,
										IConnectionListener.Topic.GetInfo,
										"response is null");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "getDevices(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.GetInfo,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Switches one device on or off. isOn becomes 1 or 0 and is sent with the command
	 * "config-output" and the user's token in the body, alongside the Bearer header. A received
	 * reply triggers no callback; only transport failures are reported, with the device.
	 */
	public void power(boolean isOn, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "power(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Power, "mRetrofit is null");
			return;
		}

		// For example, isOn true sends 1 and false sends 0.
		int val = isOn ? 1 : 0;
		Call<ResponseBody> power = mRetrofit.create(RestfulApi.Power.class).power(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				controllerDevice.getSerializableControllerDevice().getId(),
				new RestfulApi.PowerBody("config-output", val, mIRestfulUser.getToken()));
		power.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {

					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "power(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.Power, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Uses the same Power endpoint and body type as power, but with the command "config-led" and
	 * val sent unchanged. No range check is done here. Any received reply, including an error
	 * status, is reported as Dim success with a null object.
	 */
	public void dim(final int val, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "dim(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Dim,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> dim = mRetrofit.create(RestfulApi.Power.class).power(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				controllerDevice.getSerializableControllerDevice().getId(),
				new RestfulApi.PowerBody("config-led", val, mIRestfulUser.getToken()));
		dim.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							mIRestfulListener.onResponse(null,
									IConnectionListener.Topic.Dim, null);
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "dim(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.Dim, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Renames a device with the command "config-name". On a status below 300 the listener gets the
	 * new name as the message, so it can update its copy without another fetch. Otherwise it gets
	 * the reason phrase; transport failures carry the device too.
	 */
	public void setDeviceName(final String name, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "setDeviceName(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.SetName,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> call = mRetrofit.create(RestfulApi.SetName.class).setName(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				controllerDevice.getSerializableControllerDevice().getId(),
				new RestfulApi.SetNameBody("config-name", name, mIRestfulUser.getToken()));
		call.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						// The listener null test is repeated in the else-if, so a cleared listener
						// skips both branches instead of falling into the failure call.
						if (mIRestfulListener != null && checkErrors(response)) {
							mIRestfulListener.onResponse(controllerDevice,
									IConnectionListener.Topic.SetName, name);
						} else if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.SetName, response.message());
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "setDeviceName(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.SetName, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Reuses the adoption endpoint and body type, with the command "locate" instead of "adopt".
	 * Any received reply is reported as Locate success with the device.
	 */
	public void locate(final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "locate(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Locate,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> locate = mRetrofit.create(RestfulApi.Adoption.class).adopt(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				controllerDevice.getSerializableControllerDevice().getId(),
				new RestfulApi.AdoptionBody("locate"));
		locate.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							mIRestfulListener.onResponse(controllerDevice,
									IConnectionListener.Topic.Locate, null);
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "locate(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.Locate, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Builds the same endpoint and "locate" command as locate. Only the StopLocate topic on the
	 * reply distinguishes it for the listener.
	 */
	public void stopLocate(final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "stopLocate(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.StopLocate,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> stopLocate = mRetrofit.create(RestfulApi.Adoption.class).adopt(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				controllerDevice.getSerializableControllerDevice().getId(),
				new RestfulApi.AdoptionBody("locate"));
		stopLocate.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							mIRestfulListener.onResponse(controllerDevice,
									IConnectionListener.Topic.StopLocate, null);
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "stopLocate(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.StopLocate, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Renames a group through the group endpoint with the command "config-name" and the user's
	 * token. Success and failure follow checkErrors, each tagged with the group.
	 */
	public void setGroupName(final String name, final ControllerGroup controllerGroup) {
		if (mRetrofit == null) {
			Log.e(TAG, "setGroupName(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.SetGroupName,
					"mRetrofit is null");
			return;
		}

		// A null name returns before any request and without any callback, so the caller gets no
		// reply in that case.
		if (name == null) {
			return;
		}

		Call<ResponseBody> call = mRetrofit.create(RestfulApi.UpdateGroupName.class)
				.updateGroupName("Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerGroup.getSerializableControllerGroup().getId(),
						new RestfulApi.UpdateGroupNameBody("config-name", name,
								mIRestfulUser.getToken()));
		call.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null && checkErrors(response)) {
							mIRestfulListener.onResponse(controllerGroup,
									IConnectionListener.Topic.SetGroupName, null);
						} else if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerGroup,
									IConnectionListener.Topic.SetGroupName, response.message());
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "setGroupName(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerGroup,
									IConnectionListener.Topic.SetGroupName, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the ids to add and the ids to remove together in one "config-devices" request. Any
	 * received reply is reported as SetGroupDevices success with the group.
	 */
	public void setGroupDevices(List<String> addList, List<String> removeList,
	                            final ControllerGroup controllerGroup) {
		if (mRetrofit == null) {
			Log.e(TAG, "setGroupDevices(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.SetGroupDevices,
					"mRetrofit is null");
			return;
		}

		// Both lists must be non-null, because isEmpty is called on each. When both are empty,
		// nothing is sent and no callback fires.
		if (addList.isEmpty() && removeList.isEmpty()) {
			return;
		}

		// The group id comes from the group's serializable form. The add and remove lists are
		// wrapped together in GroupDevicesBody.
		Call<ResponseBody> call = mRetrofit.create(RestfulApi.UpdateGroupDevices.class)
				.updateGroupDevices("Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerGroup.getSerializableControllerGroup().getId(),
						new RestfulApi.UpdateGroupDevicesBody("config-devices",
								new RestfulApi.GroupDevicesBody(addList, removeList)));
		call.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							mIRestfulListener.onResponse(controllerGroup,
									IConnectionListener.Topic.SetGroupDevices, null);
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "updateGroups(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerGroup,
									IConnectionListener.Topic.SetGroupDevices, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Creates a group from a name and a list of device ids. After any received reply it reports
	 * CreateGroup success and then calls getGroups, so the listener also gets a fresh list under
	 * GetGroups.
	 */
	public void createGroup(String name, List<String> devices) {
		if (mRetrofit == null) {
			Log.e(TAG, "createGroup(), mRetrofit is null");
			mIRestfulListener.onFailure(null,
					IConnectionListener.Topic.CreateGroup, "mRetrofit is null");
			return;
		}

		// The name is wrapped in GroupBody and sent with the device ids; no group id is needed for
		// creation.
		Call<ResponseBody> createGroup = mRetrofit.create(RestfulApi.CreateGroup.class).createGroup(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				new RestfulApi.CreateGroupBody(new RestfulApi.GroupBody(name), devices));
		createGroup.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							mIRestfulListener.onResponse(null,
									IConnectionListener.Topic.CreateGroup, null);
						}
						// Runs even when the listener is null. getGroups reads the user's access
						// token, so the user must still be set at this point.
						getGroups();
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "createGroup(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.CreateGroup, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Identifies the group in the request by deviceGroup.getName(), rather than by a serializable
	 * id as the other group calls do. Like createGroup, it reports success for any received reply
	 * and then refreshes through getGroups.
	 */
	public void deleteGroup(DeviceGroup deviceGroup) {
		if (mRetrofit == null) {
			Log.e(TAG, "deleteGroup(), mRetrofit is null");
			mIRestfulListener.onFailure(null,
					IConnectionListener.Topic.DeleteGroup, "mRetrofit is null");
			return;
		}

		Call<ResponseBody> deleteGroup = mRetrofit.create(RestfulApi.DeleteGroup.class).deleteGroup(
				"Bearer" + " " + mIRestfulUser.getAccessToken(), deviceGroup.getName());
		deleteGroup.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							mIRestfulListener.onResponse(null,
									IConnectionListener.Topic.DeleteGroup, null);
						}
						// The follow-up GetGroups result no longer holds the deleted group if the
						// server removed it. The refresh runs whatever the listener's state.
						getGroups();
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "deleteGroups(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.DeleteGroup, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Starts a firmware upgrade on one device with the command "fw-upgrade". Success follows
	 * checkErrors. Failures carry the reason phrase or the transport message, each tagged with the
	 * device.
	 */
	public void firmwareUpgrade(final ControllerDevice controllerDevice, Handler handler) {
		if (mRetrofit == null) {
			Log.e(TAG, "firmwareUpgrade(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.FirmwareUpgrade,
					"mRetrofit is null");
			return;
		}

		Log.e(TAG, "firmwareUpgrade() is called, device = " + controllerDevice.getShowingName());

		Call<ResponseBody> firmwareUpgrade =
				mRetrofit.create(RestfulApi.FirmwareUpgrade.class).firmwareUpgrade(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.FirmwareUpgradeBody("fw-upgrade"));
		firmwareUpgrade.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						// Status 2xx or below 300 gives onResponse; anything else uses
						// response.message(), such as "Not Found" for a 404.
						if (mIRestfulListener != null && checkErrors(response)) {
							mIRestfulListener.onResponse(controllerDevice,
									IConnectionListener.Topic.FirmwareUpgrade, null);
						} else if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.FirmwareUpgrade, response.message());
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "firmwareUpgrade(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.FirmwareUpgrade, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Turns a group on or off. isOn becomes 1 or 0 and is sent with the command "config-output"
	 * through the GroupPower interface's groupDim method. The group body carries no user token,
	 * unlike the device bodies. Only transport failures are reported, under the Power topic with
	 * no object.
	 */
	public void groupPower(boolean isOn, ControllerGroup controllerGroup) {
		if (mRetrofit == null) {
			Log.e(TAG, "groupPower(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Power,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> power = mRetrofit.create(RestfulApi.GroupPower.class).groupDim(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				controllerGroup.getSerializableControllerGroup().getId(),
				new RestfulApi.GroupDimBody("config-output", isOn ? 1 : 0));
		power.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {

					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "groupPower(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null, IConnectionListener.Topic.Power,
									t.getMessage());
						}
					}
				});
			}
		});
	}


	/**
	 * Sends val unchanged with the command "config-led" to a group. Any received reply is reported
	 * as Dim success with a null object, which is the same topic and object a device dim produces.
	 */
	public void groupDim(final int val, ControllerGroup controllerGroup) {
		if (mRetrofit == null) {
			Log.e(TAG, "groupDim(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Dim,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> dim = mRetrofit.create(RestfulApi.GroupDim.class).groupDim(
				"Bearer" + " " + mIRestfulUser.getAccessToken(),
				controllerGroup.getSerializableControllerGroup().getId(),
				new RestfulApi.GroupDimBody("config-led", val));
		dim.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							mIRestfulListener.onResponse(null,
									IConnectionListener.Topic.Dim, null);
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "groupDim(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null, IConnectionListener.Topic.Dim,
									t.getMessage());
						}
					}
				});
			}
		});
	}


	/**
	 * Pushes the device's current dim value with the command "sync" and the user's token. Replies
	 * are not reported. Transport failures go to the listener with the device, under the Dim topic
	 * that this method shares with dim.
	 */
	public void synchronization(ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "synchronization(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Dim,
					"mRetrofit is null");
			return;
		}

		// The value sent is read from controllerDevice.getDim() when this method runs, so the
		// device object must hold the wanted level before the call.
		Call<ResponseBody> dim =
				mRetrofit.create(RestfulApi.Synchronization.class).synchronization(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.SynchronizationBody("sync",
								controllerDevice.getDim(), mIRestfulUser.getToken()));
		dim.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "synchronization(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.Dim, t.getMessage());
						}
					}
				});
			}
		});
	}


	/**
	 * Group counterpart of synchronization, sending the group's getDim value in the same
	 * SynchronizationBody. Transport failures are reported under Dim with no object.
	 */
	public void groupSynchronization(ControllerGroup controllerGroup) {
		if (mRetrofit == null) {
			Log.e(TAG, "groupSynchronization(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Dim,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> dim =
				mRetrofit.create(RestfulApi.GroupSynchronization.class).groupSynchronization(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerGroup.getSerializableControllerGroup().getId(),
						new RestfulApi.SynchronizationBody("sync",
								controllerGroup.getDim(), mIRestfulUser.getToken()));
		dim.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "synchronization(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.Dim, t.getMessage());
						}
					}
				});
			}
		});
	}


	/**
	 * Sends enable as the string "1" or "0" rather than a number, together with the user's token.
	 * Only transport failures reach the listener, with the device.
	 */
	public void setRimState(final ControllerDevice controllerDevice,
	                        final boolean enable) {
		if (mRetrofit == null) {
			Log.e(TAG, "setRimState(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.RimState,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> rimState =
				mRetrofit.create(RestfulApi.RimState.class).rimState(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.RimStateBody(enable ? "1" : "0",
								mIRestfulUser.getToken()));
		rimState.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "setRimState(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.RimState, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the command "reset". On any received reply, whatever its status, the posted task marks
	 * the device as not connected and calls no listener. Transport failures go to the listener
	 * with the device.
	 */
	public void factoryReset(final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "factoryReset(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.FactoryReset,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> factoryReset =
				mRetrofit.create(RestfulApi.FactoryReset.class).factoryReset(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.FactoryResetBody("reset", mIRestfulUser.getToken()));
		factoryReset.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						// Runs on the connection sender handler's thread, so the device's
						// connected flag changes there, not on the caller's thread.
						controllerDevice.setConnected(false);
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "factoryReset(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.FactoryReset, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the command "restart". Reply handling mirrors factoryReset: any received reply marks
	 * the device as not connected, and only transport failures reach the listener.
	 */
	public void reboot(final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "reboot(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.Reboot,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> restart =
				mRetrofit.create(RestfulApi.Reboot.class).reboot(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.RebootBody("restart", mIRestfulUser.getToken()));
		restart.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						controllerDevice.setConnected(false);
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "reboot(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(controllerDevice,
									IConnectionListener.Topic.Reboot, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the devices linked to one device. Transport failures are reported without the device,
	 * while replies carry it.
	 */
	public void getLinkedDevices(final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "getLinkedDevices(), mRetrofit is null");
			mIRestfulListener.onFailure(null, IConnectionListener.Topic.GetLinkedDevices,
					"mRetrofit is null");
			return;
		}

		Call<RestfulApi.GetLinkedDevicesResponse> call =
				mRetrofit.create(RestfulApi.GetLinkedDevices.class).getLinkedDevices(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId());
		call.enqueue(new Callback<RestfulApi.GetLinkedDevicesResponse>() {
			@Override
			public void onResponse(Call<RestfulApi.GetLinkedDevicesResponse> call,
			                       final Response<RestfulApi.GetLinkedDevicesResponse> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							// Passes the Response wrapper for every status, so the listener must
							// check isSuccessful or whether body() is null.
							mIRestfulListener.onResponse(controllerDevice,
									IConnectionListener.Topic.GetLinkedDevices, response);
						}
					}
				});
			}

			@Override
			public void onFailure(Call<RestfulApi.GetLinkedDevicesResponse> call,
			                      final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "getLinkedDevices(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.GetLinkedDevices, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Replaces the linked device ids for one device. The mRetrofit-null path reports with the
	 * device, while transport failures report with a null object. Received replies are not
	 * reported.
	 */
	public void setLinkedDevices(List<String> deviceIds, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "setLinkedDevices(), mRetrofit is null");
			mIRestfulListener.onFailure(controllerDevice, IConnectionListener.Topic.SetLinkedDevices,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> setLinkedDevices = mRetrofit.create(RestfulApi.SetLinkedDevices.class)
				.setLinkedDevices("Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.SetLinkedDevicesBody(deviceIds));
		setLinkedDevices.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {

					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "setLinkedDevices(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.SetLinkedDevices, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the command string exactly as written in the body, with enabled mapped to 1 or 0 and
	 * the user's token. Only transport failures are reported, without the device.
	 */
	public void bleEnabled(boolean enabled, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "bleEnabled(), mRetrofit is null");
			mIRestfulListener.onFailure(controllerDevice, IConnectionListener.Topic.BleEnabled,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> bleEnabled =
				mRetrofit.create(RestfulApi.BleEnabled.class).bleEnabled(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.BleEnabledBody("ble-enalbe", enabled ? 1 : 0,
								mIRestfulUser.getToken()));
		bleEnabled.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "bleEnabled(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.BleEnabled, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends "pir_enable" with 1 or 0 through CommandValueBody. The next two methods reuse that
	 * body type with other command names and a caller-supplied integer. Only transport failures
	 * are reported.
	 */
	public void motionEnabled(boolean enabled, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "motionEnabled(), mRetrofit is null");
			mIRestfulListener.onFailure(controllerDevice, IConnectionListener.Topic.MotionEnabled,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> motionEnabled =
				mRetrofit.create(RestfulApi.MotionEnabled.class).motionEnabled(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.CommandValueBody("pir_enable", enabled ? 1 : 0,
								mIRestfulUser.getToken()));
		motionEnabled.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "motionEnabled(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.MotionEnabled, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends value unchanged under "pir_sense". No range check is done here, so the bounds are
	 * whatever the device accepts.
	 */
	public void motionSensitivity(int value, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "motionSensitivity(), mRetrofit is null");
			mIRestfulListener.onFailure(controllerDevice,
					IConnectionListener.Topic.MotionSensitivity, "mRetrofit is null");
			return;
		}

		Call<ResponseBody> motionSensitivity =
				mRetrofit.create(RestfulApi.MotionSensitivity.class).motionSensitivity(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.CommandValueBody("pir_sense", value,
								mIRestfulUser.getToken()));
		motionSensitivity.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "motionSensitivity(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.MotionSensitivity, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends value unchanged under "light_on_timeout". No conversion or range check is done here.
	 */
	public void motionDuration(int value, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "motionDuration(), mRetrofit is null");
			mIRestfulListener.onFailure(controllerDevice,
					IConnectionListener.Topic.MotionDuration, "mRetrofit is null");
			return;
		}

		Call<ResponseBody> motionDuration =
				mRetrofit.create(RestfulApi.MotionDuration.class).motionDuration(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.CommandValueBody("light_on_timeout", value,
								mIRestfulUser.getToken()));
		motionDuration.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "motionDuration(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.MotionDuration, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the same body as setLinkedDevices, but through the SetSensorLinkedDevices interface.
	 * Failures share the SetLinkedDevices topic, so the listener cannot tell the two calls apart
	 * by topic.
	 */
	public void setSensorLinkedDevices(List<String> deviceIds,
	                                   final ControllerDevice sensor) {
		if (mRetrofit == null) {
			Log.e(TAG, "setSensorLinkedDevices(), mRetrofit is null");
			mIRestfulListener.onFailure(sensor, IConnectionListener.Topic.SetLinkedDevices,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> setSensorLinkedDevices =
				mRetrofit.create(RestfulApi.SetSensorLinkedDevices.class).setLinkedDevices(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						sensor.getSerializableControllerDevice().getId(),
						new RestfulApi.SetLinkedDevicesBody(deviceIds));
		setSensorLinkedDevices.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {

					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "setSensorLinkedDevices(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.SetLinkedDevices, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Fetches a device's policy as a typed GetPirPolicySyncResponse. The decoded body, not the
	 * Response, goes to the listener with the device.
	 */
	public void getPirPolicySync(final ControllerDevice sensor) {
		if (mRetrofit == null) {
			Log.e(TAG, "getPirPolicySync(), mRetrofit is null");
			mIRestfulListener.onFailure(sensor, IConnectionListener.Topic.GetPirPolicySync,
					"mRetrofit is null");
			return;
		}

		Call<RestfulApi.GetPirPolicySyncResponse> getTriggers =
				mRetrofit.create(RestfulApi.GetPirPolicySync.class).getPirPolicySync(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						sensor.getSerializableControllerDevice().getId());
		getTriggers.enqueue(new Callback<RestfulApi.GetPirPolicySyncResponse>() {
			@Override
			public void onResponse(Call<RestfulApi.GetPirPolicySyncResponse> call,
			                       final Response<RestfulApi.GetPirPolicySyncResponse> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						// A null body, as on any non-2xx status, produces no callback at all. A
						// caller waiting on this topic then gets neither a response nor a failure.
						if (mIRestfulListener != null && response != null && response.body() != null) {
							mIRestfulListener.onResponse(sensor,
									IConnectionListener.Topic.GetPirPolicySync, response.body());
						}
					}
				});
			}

			@Override
			public void onFailure(Call<RestfulApi.GetPirPolicySyncResponse> call,
			                      final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "getPirPolicySync(), "
								+ "onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.GetPirPolicySync, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Flattens the policy into four values, in this order: action power, action dim, post-action
	 * power, post-action dim, then the user's token. policy, mAction and mPostAction must all be
	 * non-null, or building the request throws before anything is sent.
	 */
	public void setPirPolicySync(Sensor.PirPolicy policy, final ControllerDevice sensor) {
		if (mRetrofit == null) {
			Log.e(TAG, "setPirPolicySync(), mRetrofit is null");
			mIRestfulListener.onFailure(sensor, IConnectionListener.Topic.SetPirPolicySync,
					"mRetrofit is null");
			return;
		}

		Call<ResponseBody> setPirPolicySync =
				mRetrofit.create(RestfulApi.SetPirPolicySync.class).setPirPolicySync(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						sensor.getSerializableControllerDevice().getId(),
						new RestfulApi.SetPirPolicySyncBody(
								policy.mAction.mPower,
								policy.mAction.mDim,
								policy.mPostAction.mPower,
								policy.mPostAction.mDim,
								mIRestfulUser.getToken()));
		setPirPolicySync.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {

					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "setPirPolicySync(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.SetPirPolicySync, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Sends the mode string unchanged under "trigger_mode" with the user's token. Only transport
	 * failures are reported, without the device.
	 */
	public void sensorMode(String mode, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "sensorMode(), mRetrofit is null");
			mIRestfulListener.onFailure(controllerDevice,
					IConnectionListener.Topic.SensorMode, "mRetrofit is null");
			return;
		}

		Call<ResponseBody> sensorMode =
				mRetrofit.create(RestfulApi.SensorMode.class).sensorMode(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.CommandStringValueBody("trigger_mode",
								mode, mIRestfulUser.getToken()));
		sensorMode.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "sensorMode(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.SensorMode, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Same shape as sensorMode, with the command "dimmer_mode".
	 */
	public void switchMode(String mode, final ControllerDevice controllerDevice) {
		if (mRetrofit == null) {
			Log.e(TAG, "switchMode(), mRetrofit is null");
			mIRestfulListener.onFailure(controllerDevice,
					IConnectionListener.Topic.SwitchMode, "mRetrofit is null");
			return;
		}

		Call<ResponseBody> switchMode =
				mRetrofit.create(RestfulApi.SwitchMode.class).switchMode(
						"Bearer" + " " + mIRestfulUser.getAccessToken(),
						controllerDevice.getSerializableControllerDevice().getId(),
						new RestfulApi.CommandStringValueBody("dimmer_mode",
								mode, mIRestfulUser.getToken()));
		switchMode.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "switchMode(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(null,
									IConnectionListener.Topic.SwitchMode, t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Returns true when the status is below 300. So 200 and 204 pass, while 301, 404 and 500 fail.
	 * response must be non-null.
	 */
	private boolean checkErrors(Response<ResponseBody> response) {
		if (response.code() < 300) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Performs the sign-on login. Unlike the device calls, a null mRetrofit only logs, and no
	 * listener call is made. The caller's object comes back in every callback so it can be matched
	 * to this request.
	 */
	public void ssoLogin(final IRestfulObject object, String username, String password) {
		if (mRetrofit == null) {
			Log.e(TAG, "ssoLogin(), mRetrofit is null");
			return;
		}

		// The third body value is the product 30*24*60*60, which evaluates to 2592000, the number
		// of seconds in 30 days.
		Call<SsoRestfulApi.SsoLoginResponse> logIn =
				mRetrofit.create(SsoRestfulApi.SsoLogin.class).ssoLogin(
						new SsoRestfulApi.SsoLoginBody(username, password, 30*24*60*60));
		logIn.enqueue(new Callback<SsoRestfulApi.SsoLoginResponse>() {
			@Override
			public void onResponse(Call<SsoRestfulApi.SsoLoginResponse> call,
			                       final Response<SsoRestfulApi.SsoLoginResponse> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							if (response != null) {
								// Status 499 is tested before the body because Retrofit leaves
								// body() null for non-2xx replies; in the other order this case
								// would fall into "response body is null". The listener is told
								// SSOLoginTwoFARequired with a null message.
								if (response.code() == 499) {
									mIRestfulListener.onResponse(object,
											IConnectionListener.Topic.SSOLoginTwoFARequired,
											null);
								} else if (response.body() != null) {
									// Passes the whole Response, not just the body; the listener
									// reads body() itself.
									mIRestfulListener.onResponse(object,
											IConnectionListener.Topic.SSOLogin, response);
								} else {
									mIRestfulListener.onFailure(object,
											IConnectionListener.Topic.SSOLogin,
											"response body is null");
								}
							} else {
								mIRestfulListener.onFailure(object, IConnectionListener.Topic.SSOLogin,
										"response is null");
							}

						}
					}
				});
			}

			@Override
			public void onFailure(Call<SsoRestfulApi.SsoLoginResponse> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "ssoLogin(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(object, IConnectionListener.Topic.SSOLogin,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Completes a two-factor sign-on by sending the token and a combined second field built as
	 * code, a pipe, then deviceId. For example, "123456" and "dev1" give "123456|dev1". Success is
	 * reported under SSOLogin, the same topic ssoLogin uses, with the whole Response.
	 */
	public void twoFALogin(final IRestfulObject object, String token, String code, String deviceId) {
		if (mRetrofit == null) {
			Log.e(TAG, "twoFALogin(), mRetrofit is null");
			return;
		}

		Call<SsoRestfulApi.SsoLoginResponse> twoFALogin =
				mRetrofit.create(SsoRestfulApi.SsoTwoFALogin.class).ssoTwoFALogin(
						new SsoRestfulApi.SsoTwoFALoginBody(token, code + "|" + deviceId));
		twoFALogin.enqueue(new Callback<SsoRestfulApi.SsoLoginResponse>() {
			@Override
			public void onResponse(Call<SsoRestfulApi.SsoLoginResponse> call,
			                       final Response<SsoRestfulApi.SsoLoginResponse> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							if (response != null && response.body() != null) {
								mIRestfulListener.onResponse(object,
										IConnectionListener.Topic.SSOLogin, response);
							} else {
								mIRestfulListener.onFailure(object,
										IConnectionListener.Topic.SSOLogin, "response is invalid");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<SsoRestfulApi.SsoLoginResponse> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "twoFALogin(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(object, IConnectionListener.Topic.SSOLogin,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Downloads from the given url through the sign-on interface. The ResponseBody is handed to
	 * the listener unread, so reading and closing it is left to the listener.
	 */
	public void picture(final IRestfulObject object, String url) {
		if (mRetrofit == null) {
			Log.e(TAG, "picture(), mRetrofit is null");
			return;
		}

		Call<ResponseBody> picture =
				mRetrofit.create(SsoRestfulApi.Picture.class).picture(url);
		picture.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call,
			                       final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							if (response != null && response.body() != null) {
								mIRestfulListener.onResponse(object,
										IConnectionListener.Topic.GetPicture, response.body());
							} else {
								mIRestfulListener.onFailure(object,
										IConnectionListener.Topic.GetPicture, "response is invalid");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "GetPicture(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(object, IConnectionListener.Topic.GetPicture,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Passes accessToken to the interface as given; no Bearer prefix is added here. A non-null
	 * body is reported with the whole Response under SSOUserSelf. A null body, as on error
	 * statuses, becomes "response is invalid".
	 */
	public void ssoUserSelf(final IRestfulObject object, String accessToken) {
		if (mRetrofit == null) {
			Log.e(TAG, "ssoUserSelf(), mRetrofit is null");
			return;
		}

		Call<SsoRestfulApi.SsoLoginResponse> call =
				mRetrofit.create(SsoRestfulApi.SsoUserSelf.class).ssoUserSelf(
						accessToken);
		call.enqueue(new Callback<SsoRestfulApi.SsoLoginResponse>() {
			@Override
			public void onResponse(Call<SsoRestfulApi.SsoLoginResponse> call,
			                       final Response<SsoRestfulApi.SsoLoginResponse> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							if (response != null && response.body() != null) {
								mIRestfulListener.onResponse(object,
										IConnectionListener.Topic.SSOUserSelf, response);
							} else {
								Log.d(TAG, "ssoUserSelf(), response is invalid");
								mIRestfulListener.onFailure(object,
										IConnectionListener.Topic.SSOUserSelf, "response is invalid");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<SsoRestfulApi.SsoLoginResponse> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "ssoUserSelf(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(object, IConnectionListener.Topic.SSOUserSelf,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Requests cloud credentials, sending accessToken as the Cookie header through a header map
	 * and a body built with true. The decoded CreateCredentialsResponse body, not the Response,
	 * goes to the listener with the caller's object.
	 */
	public void createCredentials(final IRestfulObject object, String accessToken, String securitySessionToken, String sessionToken) {
		if (mRetrofit == null) {
			Log.e(TAG, "createCredentials(), mRetrofit is null");
			return;
		}

		CloudRestfulApi.CreateCredentials credentials =
				mRetrofit.create(CloudRestfulApi.CreateCredentials.class);

		// A header map lets the interface take header names chosen at run time; here only Cookie
		// is set.
		Map<String, String> parameters = new HashMap<>();
		parameters.put("Cookie", accessToken);

		Call<CloudRestfulApi.CreateCredentialsResponse> call =
				credentials.createCredentials(parameters,
						new CloudRestfulApi.CreateCredentialsBody(true));
		call.enqueue(new Callback<CloudRestfulApi.CreateCredentialsResponse>() {
			@Override
			public void onResponse(Call<CloudRestfulApi.CreateCredentialsResponse> call,
			                       final Response<CloudRestfulApi.CreateCredentialsResponse> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							if (response != null && response.body() != null) {
								mIRestfulListener.onResponse(object,
										IConnectionListener.Topic.CreateCredentials, response.body());
							} else {
								mIRestfulListener.onFailure(object,
										IConnectionListener.Topic.CreateCredentials, "response is invalid");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<CloudRestfulApi.CreateCredentialsResponse> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "createCredentials(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(object, IConnectionListener.Topic.CreateCredentials,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Lists cloud controllers using six caller-supplied headers and passes the raw body text to
	 * the listener under ControllerList. The caller's object comes back with every outcome except
	 * a body read error.
	 */
	public void controllerList(final IRestfulObject object,
	                           String authorization, String amzDate, String host, String securityToken,
	                           String cookie, String cacheControl) {
		if (mRetrofit == null) {
			Log.e(TAG, "createCredentials(), mRetrofit is null");
			return;
		}

		CloudRestfulApi.ControllerList controllerList =
				mRetrofit.create(CloudRestfulApi.ControllerList.class);

		// The map keys are the literal header names, and each value is passed through from the
		// caller unchanged.
		Map<String, String> parameters = new HashMap<>();
		parameters.put("Authorization", authorization);
		parameters.put("X-Amz-Date", amzDate);
		parameters.put("Host", host);
		parameters.put("x-amz-security-token", securityToken);
		parameters.put("Cookie", cookie);
		parameters.put("cache-control", cacheControl);
		Call<ResponseBody> call = controllerList.controllerList(parameters);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							if (response != null && response.body() != null) {
								try {
									// The body is read here on the handler thread and passed on as
									// a String, so the listener receives content that has already
									// been consumed.
									String message = response.body().string();
									Log.d(TAG, "controllerList(), onResponse(), message = " + message);
									mIRestfulListener.onResponse(object,
											IConnectionListener.Topic.ControllerList, message);
								} catch (IOException e) {
									Log.e(TAG, "controllerList(), onResponse(), get exception = " + e);
									// A read failure reports with a null object instead of the
									// caller's object, so a listener that matches on object will
									// not link this failure to its request.
									mIRestfulListener.onFailure(null,
											IConnectionListener.Topic.ControllerList, "get exception");
								}
							} else {
								mIRestfulListener.onFailure(object,
										IConnectionListener.Topic.ControllerList, "response is invalid");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "controllerList(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(object, IConnectionListener.Topic.ControllerList,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Removes a cloud controller whose id is sent in the body, using a header map. The raw reply
	 * text goes to the listener under ForgetController.
	 */
	public void forgetController(final IRestfulObject object,
	                             String authorization, String amzDate, String host, String securityToken,
	                             String cookie, String cacheControl, String controllerId) {
		if (mRetrofit == null) {
			Log.e(TAG, "forgetController(), mRetrofit is null");
			return;
		}

		CloudRestfulApi.ForgetController forgetController =
				mRetrofit.create(CloudRestfulApi.ForgetController.class);

		// Only four headers are put in this map, fewer than controllerList sets.
		Map<String, String> parameters = new HashMap<>();
		parameters.put("Authorization", authorization);
		parameters.put("X-Amz-Date", amzDate);
		parameters.put("Host", host);
		parameters.put("x-amz-security-token", securityToken);

		Call<ResponseBody> call =
				forgetController.forgetController(parameters, new CloudRestfulApi.ForgetControllerBody(controllerId));
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						if (mIRestfulListener != null) {
							if (response != null && response.body() != null) {
								try {
									String message = response.body().string();
									Log.d(TAG, "forgetController(), onResponse(), message = " + message);
									mIRestfulListener.onResponse(object,
											IConnectionListener.Topic.ForgetController, message);
								} catch (IOException e) {
									Log.e(TAG, "forgetController(), onResponse(), get exception = " + e);
									mIRestfulListener.onFailure(null,
											IConnectionListener.Topic.ForgetController, "get exception");
								}
							} else {
								mIRestfulListener.onFailure(object,
										IConnectionListener.Topic.ForgetController, "response is invalid");
							}
						}
					}
				});
			}

			@Override
			public void onFailure(Call<ResponseBody> call, final Throwable t) {
				if (mIMainService == null) {
					return;
				}
				mIMainService.getConnectionSenderHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "forgetController(), onFailure(), message = " + t.getMessage());
						if (mIRestfulListener != null) {
							mIRestfulListener.onFailure(object, IConnectionListener.Topic.ForgetController,
									t.getMessage());
						}
					}
				});
			}
		});
	}

	/**
	 * Marker type with no methods. ControllerDevice and ControllerGroup are passed where it is
	 * expected, so both must implement it. The sign-on and cloud calls take the caller's own
	 * object and hand it back in the callback.
	 */
	public interface IRestfulObject {

	}

	/**
	 * Supplies connection details once at construction and tokens on each request, so token
	 * changes apply to later calls without rebuilding.
	 */
	public interface IRestfulUser {
		String getIp();
		/**
		 * May return null, in which case the constructor leaves the port out of the base URL.
		 */
		String getPort();
		/**
		 * Placed inside the request bodies of device commands, separate from the header token.
		 */
		String getToken();
		/**
		 * Prefixed with "Bearer " and sent as the Authorization header of device and group calls.
		 */
		String getAccessToken();
	}

	/**
	 * Network results arrive on the connection sender handler's thread, but the mRetrofit-null
	 * paths call onFailure directly on the caller's thread.
	 */
	public interface IRestfulListener {
		/**
		 * The type of message depends on topic. It is null for Registration, Authorization,
		 * Locate, Dim and similar commands, and a LogInResponse for LogIn. It is a device list for
		 * GetDevices, GetStatus and GetInfo, and a Retrofit Response for GetGroups,
		 * GetLinkedDevices, SSOLogin and SSOUserSelf. It is a String for SetName, ControllerList
		 * and ForgetController.
		 */
		void onResponse(IRestfulObject object,
		                IConnectionListener.Topic topic,
		                Object message);

		/**
		 * message is an HTTP reason phrase, a Throwable's message (which can be null), or a fixed
		 * text such as "mRetrofit is null". object can be null even for per-device calls.
		 */
		void onFailure(IRestfulObject object,
		               IConnectionListener.Topic topic,
		               String message);
	}
}
