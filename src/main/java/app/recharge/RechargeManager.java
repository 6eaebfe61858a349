/*
 * Runs a recharge against a server through HTTP form posts and reports the outcome in dialogs.
 * startRecharge builds a RechargeTask. Its doInBackground first asks getNonce for a status code
 * and a nonce. It then posts the recharge with an MD5 of nonce, user and password, and hands the
 * numeric server code to onPostExecute, which maps it to a message. Server bodies are name=value
 * pairs joined by commas or <br/>, which the two parse methods turn into arrays of values.
 * retryCount is state shared across the manager: startRecharge zeroes it and rechargeByCard counts
 * its failed attempts in it.
 */
package app.recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public final class RechargeManager {
	/**
	 * Used to build the progress dialog, the result dialogs and toasts, and the
	 * LocalBroadcastManager, so it must be a context that can show dialogs.
	 */
	private Context context;
	
	/**
	 * Counts exceptions in rechargeByCard across its recursive retries; once it reaches 5 that
	 * method gives up with 1125.
	 */
	private int retryCount = 0;
	

	public RechargeManager(Context context) {
		this.context = context;
	}

	 /**
	  * Zeroes retryCount first, so retries from an earlier recharge don't eat into this one's five
	  * attempts. A new task is made on every call because an AsyncTask can be executed only once.
	  * The card number and serial travel as the task's params array.
	  */
	 public final void startRecharge(String url, String user, String password,String cardNo, String cardSerial) {
		 retryCount = 0;
		 RechargeTask task = new RechargeTask(url, user, password);
	     task.execute(new String[]{cardNo, cardSerial});
	}

	/**
	 * Returns null only when sending the request throws. Otherwise it returns a NonceResponse
	 * whose statusCode stays -1 and nonce stays null when the body is missing, cannot be read, or
	 * splits into more than two values. For example, "status=110,nonce=abc" gives statusCode 110
	 * and nonce "abc". A non-numeric first value makes parseInt throw, which is not caught here
	 * and surfaces in doInBackground.
	 */
	private NonceResponse getNonce(String url, String user) {
		Timber.d("**********Inside get nonce new************");
		NonceResponse nonceResponse = new NonceResponse();
		HttpResponse response;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpEntityEnclosingRequestBase httpRequest = new HttpPost(url);
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(1);
			nameValuePairs.add(new BasicNameValuePair("user", user));
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpClient.execute(httpRequest);
			Timber.v("Nonce URL: " + url + "user=" + user);
		} catch (Exception e) {
			Timber.e("Exeption while http execute of get nonce -  %s", e);
			e.printStackTrace();
			return null;
		}
		if (response.getEntity() == null) {
			Timber.d("responseEntity is null");
		} else {
			try {
				String responseBody = EntityUtils.toString(response.getEntity());
				Timber.d("Response before parsing  %s", responseBody.trim());
				String[] parsedResponse = parseServerResponse(responseBody.trim());
				if (parsedResponse != null) {
					// A one-value body carries only a status, such as an error code, and no nonce,
					// so doInBackground will skip the recharge and report this status.
					if (parsedResponse.length == 1) {
						nonceResponse.statusCode = Integer.parseInt(parsedResponse[0]);
						nonceResponse.nonce = null;
					} else if (parsedResponse.length == 2) {
						nonceResponse.statusCode = Integer.parseInt(parsedResponse[0]);
						nonceResponse.nonce = parsedResponse[1];
					}
				} else {
					nonceResponse.statusCode = -1;
					nonceResponse.nonce = null;
					Timber.d("Response can not be parsed properly");
				}
			} catch (ParseException | IOException e) {
				e.printStackTrace();
			}
		}
		return nonceResponse;
	}

	/**
	 * Turns a server code into a readable name, used only in log lines. Codes not listed, such as
	 * 123 or the 113x values, give null.
	 */
	private static String describeResponse(int code) {
		String ret = null;
		switch (code) {
			case 0:
				ret = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
				break;
			case 101:
				ret = "RESPONSE_INTERNAL_SERVER_ERROR";
				break;
			case 103:
				ret = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
				break;
			case 105:
				ret = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
				break;
			case 106:
				ret = "RESPONSE_INVALID_NONCE";
				break;
			case 108:
				ret = "RESPONSE_INVALID_PASSWORD";
				break;
			case 109:
				ret = "RESPONSE_INVALID_USER";
				break;
			case 110:
				ret = "RESPONSE_NEW_NONCE_CREATED";
				break;
			case 114:
				ret = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
				break;
			case 118:
				ret = "RESPONSE_PAYMENT_SUCCESSFUL";
				break;
			case 119:
				ret = "RESPONSE_INVALID_SERIAL_CARD_NO";
				break;
			case 120:
				ret = "RESPONSE_PAYMENT_FAILURE";
				break;
			case 121:
				ret = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
				break;
			case 122:
				ret = "RESPONSE_RECHARGE_HISTORY_FOUND";
				break;
			case 124:
				ret = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
				break;
			case 125:
				ret = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
				break;
		}
		return ret;
	}

	/**
	 * Hashes the concatenation nonce + userName + pass as UTF-8 and returns 32 lowercase hex
	 * characters. The server is expected to build the same string in the same order, so reordering
	 * the parts changes every login.
	 */
	static String md5Hash(String nonce, String userName, String pass) {
		String tempString = nonce + userName + pass;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(tempString.getBytes("UTF-8")); 
		} catch (Exception e) {
			e.printStackTrace();
		}

		//converting byte array to Hexadecimal String
		StringBuffer sb = new StringBuffer();
		byte[] bytes = digest.digest();
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 forces a three-digit hex string, and substring(1) drops the leading 1
			// to keep the leading zero. For example, byte 0x0a gives 10 + 256 = 266, which is
			// "10a", and then "0a".
			sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		} 
		return sb.toString();
	}

	/**
	 * Splits on "<br/>" when the body contains it, otherwise on commas. It keeps the trimmed value
	 * of each name=value piece in order, so "code=118<br/>msg=Done" gives ["118", "Done"]. If any
	 * piece lacks exactly one '=' the whole result is null: "a=b=c" and an empty body both fail.
	 */
	static String[] parseRechargeResponse(String responseTrimmed) {
		Timber.d("Trying to parse server response");
		String[] splittedServerRespose = null;
		if (responseTrimmed.contains("<br/>")) {
			splittedServerRespose = responseTrimmed.split("<br/>");
		} else {
			splittedServerRespose = responseTrimmed.split(",");
		}
		String[] valueStrings = new String[splittedServerRespose.length];

		for (int i = 0; i < splittedServerRespose.length; i++) {
			String[] splitedName_Value = splittedServerRespose[i].split("=");
			// A piece with zero or several '=' signs, such as an empty string, which splits to
			// length 1, cannot be read as a pair, so parsing stops and returns null.
			if (splitedName_Value.length == 2) {
				Timber.d(splittedServerRespose[i].trim());
				valueStrings[i] = splitedName_Value[1].trim();
				Timber.d("RechargeByCard parsed response:   %s", valueStrings[i]);
			} else {
				valueStrings = null;
				break;
			}
		}
		return valueStrings;
	}

	/**
	 * Comma-only variant of parseRechargeResponse. Values are not trimmed, so "status=0, nonce= x"
	 * keeps " x" with its space. It returns null under the same exactly-one-'=' rule, which
	 * callers treat as a failure code.
	 */
	private static String[] parseServerResponse(String responseTrimmed) {
		Timber.d("Trying to parse server response");
		String[] serverResponseSplitted = responseTrimmed.split(",");

		String[] valueStrings = new String[serverResponseSplitted.length];

		for (int i = 0; i < serverResponseSplitted.length; i++) {
			String[] splitedName_Value = serverResponseSplitted[i].split("=");
			if (splitedName_Value.length == 2) {
				Timber.d(serverResponseSplitted[i].trim());
				valueStrings[i] = splitedName_Value[1];
			} else {
				valueStrings = null;
				break;
			}
		}
		return valueStrings;
	}

	/**
	 * Result of getNonce. statusCode starts at -1 so that a missing or unreadable body still
	 * yields a code that onPostExecute reports as a generic failure.
	 */
	private static final class NonceResponse {
		public int statusCode = -1;
		public String nonce;

		NonceResponse() {}
	}
	
	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground makes the network
	 * calls off it, and onPostExecute dismisses the dialog and shows the outcome. The task's
	 * result is always an Integer server or local code.
	 */
	private final class RechargeTask extends AsyncTask {
		private String url, user, password;
		private AlertDialog dialog;
		/**
		 * Chooses the request doInBackground sends and the wording onPostExecute uses: 1 is card,
		 * 2 is rechargeForPaypal, 3 is PIN, and 4 is balance transfer. The constructor sets it to
		 * 1.
		 */
		private int rechargeType;
		private ProgressDialog progressDialog;

		/**
		 * The progress dialog is created here with the manager's context, shown in onPreExecute
		 * and dismissed in onPostExecute.
		 */
		public RechargeTask(String url, String user, String password) {
			Timber.i("RechargeAyncTask constructor");
			this.url = url;
			this.user = user;
			this.password = password;
			this.rechargeType = 1;
		
            progressDialog = new ProgressDialog(context);
	        progressDialog.setIndeterminate(true);
	        progressDialog.setTitle("Processing");
		}

		/**
		 * Sets the message just before showing, so the spinner is visible while doInBackground
		 * runs.
		 */
		@Override
		protected final void onPreExecute() {
			Timber.i(">>>>>>>>>>>>>>>>onPreExecute..............");
			progressDialog.setMessage("One Moment...");
	        progressDialog.show();
		}

		/**
		 * Starts from -1, which is returned when url, user or password is null or an exception
		 * escapes. Otherwise the result is the nonce status, and it is replaced by the recharge
		 * code only when a nonce came back. So a bad user shows the nonce step's 109 rather than a
		 * recharge code.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// execute passed a String[] as the whole varargs array, so params is that same
			// String[] and the cast holds.
			String[] paysfieldArrays = (String[]) params;
			int result = -1;
			try {
				if (url == null) {
					result = -1;
				} else {
					if (user == null || password == null) {
						result = -1;
					} else {
                        if (rechargeType == 2) {
                            Timber.i("calling rechargeRequestForOnlinePayments....");
                            String customerValueType = paysfieldArrays[0];
                            String transactionId = paysfieldArrays[1];
                            String currencyType = paysfieldArrays[2];
                            String paymentType = paysfieldArrays[3];
                            result = this.rechargeForPaypal(user, customerValueType, currencyType, paymentType, transactionId);
                            Timber.d("Response code : " + result + " Description : " + describeResponse(result));
                        } else {
                            // getNonce returning null, after a send failure, leaves result at -1.
                            NonceResponse nonceResponse = getNonce(url, user);
                            if (nonceResponse != null) {
                                Timber.d("Status Code :" + nonceResponse.statusCode + " Nonce :" + nonceResponse.nonce);
                                result = nonceResponse.statusCode;
                                Timber.d("Response code : " + result + " Description : " + describeResponse(result));
                                if (nonceResponse.nonce != null) {
                                    // The hash is computed once here for the PIN and
                                    // balance-transfer calls. rechargeByCard is given the plain
                                    // nonce and hashes it itself, because it may swap in a new
                                    // nonce.
                                    String hashedPassword = md5Hash(nonceResponse.nonce, user, password);
                                    if (rechargeType == 1) {
                                        result = rechargeByCard(paysfieldArrays[0] /* cardNo */, paysfieldArrays[1] /* cardSerial */, nonceResponse.nonce);
                                        Timber.d("Response code : " + result + " Description : " + describeResponse(result));
                                    } else if (rechargeType == 3) {
                                        result = rechargeByPin(paysfieldArrays[0], paysfieldArrays[1], hashedPassword, nonceResponse.nonce);
                                        Timber.d("Response code : " + result + " Description : " + describeResponse(result));
                                    } else if (rechargeType == 4) {
                                        Timber.i("payment type balance transfer");
                                        result = rechargeByBalanceTransfer(paysfieldArrays[0], paysfieldArrays[1], hashedPassword, nonceResponse.nonce);
                                        Timber.d("Response code : " + result + " Description : " + describeResponse(result));
                                    }
                                }
                            }
                        }
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return result;
		}

		/**
		 * Dismisses the spinner, then maps the code to a title and message. Success cases and
		 * toast cases return early, so the single showResultDialog at the end runs only for
		 * failures. Code 110 returns silently with no dialog, which is what happens when the nonce
		 * was renewed twice in a row.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			//show popup with result
			String message = null, title = "Error";
			// Unboxing relies on doInBackground always returning an Integer.
			switch ((Integer) result) {
				case 0:
					title = "Success";
					message = "Recharge Successful";
					showResultDialog(title, message);
					return;
				case 101:
					message = "Recharge Failed, Internal server error";
					break;
				case 103:
					message = "Recharge Failed, Invalid pin";
					break;
				case 109:
					message = "Recharge Failed, Invalid User";
					break;
				case 105:
					message = "Recharge Failed, Insufficient Parameter";
					break;
				case 108:
					message = "Recharge Failed, Invalid password";
					break;
				case 110:
					return;
				case 114:
					message = "Recharge Failed, Invalid parameter";
					break;
				// For a type with no branch here, such as 2, code 118 shows nothing and returns.
				case 118:
					title = "Success";
					if (rechargeType == 1) {
						message = "Recharge Successful";
						showResultDialog(title, message);
					} else if (rechargeType == 4) {
						message = "Balance transfer Successful";
						showResultDialog(title, message);
					} else if (rechargeType == 3) {
						message = "Recharge by pin Successful";
						showResultDialog(title, message);
					}
					return;
				case 119:
					message = "Recharge Failed, Invalid Information";
					break;
				case 120:
					if (rechargeType == 4) {
						message = "Balance transfer Failed, Payment Failure";
					} else if (rechargeType == 3) {
						message = "Recharge by pin failed";
					} else {
						message = "Recharge Failed, Payment Failure";
					}
					break;
				case 121:
					Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
					return;
				case 122:
					Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();
					return;
				case 123:
					message = "Recharge Failed, Amount Mismatch";
					break;
				case 124:
					message = "Recharge Failed, Currency Mismatch";
				     break;
				case 125:
					message = "Recharge Failed, Duplicate Request";
				     break;
				case 130:
					message = "Recharge Failed, Incomplete Payment";
					break;
				case 131:
					message = "Recharge Failed, Transaction was cancelled";
					break;
				case 132:
					message = "Recharge Failed, Payment refused by aquirer";
					break;
				case 133:
					message = "Recharge Failed, Uncertain Payment";
					break;
				// -1 falls through to default on purpose, so local failures and unknown codes,
				// such as 1125, 1126 or 1128 from rechargeByCard, share the generic failure text.
				case -1:
					
				default:
					if (rechargeType == 4) {
						message = "Balance transfer Failed";
					} else {
						message = "Recharge Failed";
					}
					 break;

			}
			showResultDialog(title, message);

		}
		
		   /**
		    * Posts the customer, payment type, transaction reference, amount and currency without
		    * a nonce or password. It returns 0 only for a two-part "<br/>" body whose first part
		    * is exactly "0". It returns the first comma-separated value for other bodies, and -1
		    * for everything else, including any exception.
		    */
		   private int rechargeForPaypal(String user, String customerValueType, String currencyType, String paymentType, String transactionId) {
		        Timber.d("*******Inside rechargeRequestForPaypal*******");
		        try{
			        HttpClient httpClient = new DefaultHttpClient();
			        HttpEntityEnclosingRequestBase httpRequest = new HttpPost(url);

			        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(1);
			        nameValuePairs.add(new BasicNameValuePair("CustomerID", user));
			        nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
			        nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionId));
			        nameValuePairs.add(new BasicNameValuePair("Amount", customerValueType));
			        nameValuePairs.add(new BasicNameValuePair("Currency", currencyType));
			        httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        HttpResponse response = httpClient.execute(httpRequest);
			        if (response.getEntity() == null) {
			            Timber.d("responseEntity is null");
			        } else {
			            try {
			                String responseBody = EntityUtils.toString(response.getEntity());

			                Timber.d("Response before parsing  %s", responseBody.trim());

			                // A two-part "<br/>" body whose first part is not "0" falls through to
			                // -1 instead of being parsed as name=value pairs.
			                String[] parsedResponse = responseBody.trim().split("<br/>");
			                if (parsedResponse.length == 2) {
			                    if (parsedResponse[0].equals("0")) {
			                        return 0;
			                    }
			                } else {
			                    parsedResponse = parseServerResponse(responseBody.trim());
			                    if (parsedResponse != null) {
			                        return Integer.parseInt(parsedResponse[0]);
			                    }
			                }
			                return -1;
			            } catch (Exception e) {
			                e.printStackTrace();
			            }
			        }
		        } catch (Exception e) {
		            Timber.e("Exeption during " +"rechargeRequestForOnlinePayments" + " - %s", e);
		        }
		        return -1;
		    }
		  
            /**
             * Receives the hashed password from doInBackground. If sending throws, response stays
             * null and the null check below turns that into -1. A body is read only as
             * comma-separated name=value pairs, and its first value is the code.
             */
            private int rechargeByBalanceTransfer(String pinNoToRecharge, String transferAmount,String password,String nonce) {
		        Timber.d("*******Inside rechargeRequestByBalanceTransferHttpPost*******");
		        HttpResponse response = null;
            	try {
		            HttpClient httpClient = new DefaultHttpClient();
		            HttpEntityEnclosingRequestBase httpRequest = new HttpPost(url);

		            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(1);
		            nameValuePairs.add(new BasicNameValuePair("user", user));
		            nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
		            nameValuePairs.add(new BasicNameValuePair("password",password));
		            nameValuePairs.add(new BasicNameValuePair("type",  "balanceTransfer"));
		            nameValuePairs.add(new BasicNameValuePair("pinNoToRecharge", pinNoToRecharge));
		            nameValuePairs.add(new BasicNameValuePair("transferAmount", transferAmount));
		            httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            response = httpClient.execute(httpRequest);
		            Timber.v("Balance Tranfer" + " URL: " + url + "user=" + user
		                    + "&nonce=" + nonce
		                    +"&type=" + "balanceTransfer" +"&pinNoToRecharge=" + pinNoToRecharge +
		                    "&transferAmount=" + transferAmount);
            	} catch (Exception e) {
                    Timber.e("Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost - %s", e);
                }
            	 // Covers both a failed execute, where response is still null, and an empty
            	 // entity.
            	 if (response == null || response.getEntity() == null) {
                     Timber.d("responseEntity is null");
                 } else {
                     try {
                         String responseBody = EntityUtils.toString(response.getEntity());

                         Timber.d("Response before parsing  %s", responseBody.trim());

                         String[] parsedResponse = parseServerResponse(responseBody.trim());
                         if (parsedResponse != null) {
                             return Integer.parseInt(parsedResponse[0]);
                         }
                         return -1;
                     }   catch (Exception e) {
                        e.printStackTrace();
                        }
                 } 
                
            	return -1;
            }

		    /**
		     * Posts with HttpURLConnection and returns the server code from the first value of the
		     * body. If the server answers 110 with a new nonce in the second value, it rehashes
		     * and posts exactly once more, returning that second code even if it is 110 again. A
		     * non-OK HTTP status leaves -1. An unparseable body gives 1128, and an exception while
		     * parsing gives 1126. Any other exception retries recursively with the latest nonce
		     * until retryCount reaches 5.
		     */
		    private int rechargeByCard(String cardNo, String cardSerial, String nonce) {
	            int responseCode = -1;
	            String userNonce = nonce;
	            Timber.d("*******Inside rechargeRequestByCardHttpPost*******");
	            try {
	            	Timber.d("Provided Card serial "+ cardSerial + " card no " + cardNo);

		              URL postURL = new URL(url);
		                HttpURLConnection connection = (HttpURLConnection) postURL.openConnection();

		                // 20 seconds to connect and 60 seconds to read. A timeout throws into the
		                // outer catch and counts as one failed attempt.
		                connection.setConnectTimeout(20*1000);
		                connection.setReadTimeout(60*1000);

		          // Hashed from whichever nonce this call was given, so a recursive retry that
		          // carries a renewed nonce also gets a matching password.
		          String encodedPassword = md5Hash(nonce, user, password);

		                HashMap<String, String> params = new HashMap<>();
		                
		             params.put("user", user);
		             params.put("password", encodedPassword);
		             params.put("nonce", nonce);
		             params.put("type", "recharge");
		             params.put("paymentType", String.valueOf(1));

		                // cardSerial is sent only when it is non-empty, while cardNo is always
		                // sent, even if it is null or empty.
		                if (!TextUtils.isEmpty(cardSerial))params.put("cardSerial",cardSerial);
		                params.put("cardNo", cardNo);

		                String encodedData = FormEncoder.encode(params);


		                connection.setDoOutput(true);
		                connection.setRequestMethod("POST");
		                // The declared length and the PrintWriter both use the platform default
		                // charset, so the byte count matches what is written. Changing the
		                // encoding of one without the other would break the fixed-length body.
		                connection.setFixedLengthStreamingMode(encodedData.getBytes().length);
		                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		                PrintWriter output = new PrintWriter(connection.getOutputStream());

		                output.print(encodedData);
		                output.close();

		                // getResponseCode blocks until the server answers, after the body has been
		                // flushed and closed above.
		                int statusCode = connection.getResponseCode();
		                Timber.d("HTTP status code  %s", statusCode);
		                if (statusCode == HttpURLConnection.HTTP_OK) {
		                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		                    StringBuilder sb = new StringBuilder();
		                    String line = null;
		                    while ((line = reader.readLine()) != null) {
		                        sb.append(line);
		                    }
		                    reader.close();

		                    String responseBody = sb.toString().trim();

		                    Timber.d("Response before parsing  %s", responseBody);

		                    try {
		                        Timber.d("Response before parsing  %s", responseBody.trim());
		                        String[] parsedResponse = parseRechargeResponse(responseBody.trim());
		                        if (parsedResponse != null) {
		                            // A non-numeric first value throws NumberFormatException,
		                            // which the catch below turns into 1126, without any retry.
		                            responseCode = Integer.parseInt(parsedResponse[0]);
		                            if (parsedResponse.length > 1) {
		                                // 110 means the second value is a fresh nonce, which is
		                                // kept for the resend below. Any other code's second value
		                                // is only logged.
		                                if(responseCode == 110){
		                                    userNonce = parsedResponse[1].trim();
		                                } else {
		                                    String successMsg = parsedResponse[1].trim();
		                                    Timber.d("RechargeByCardSuccessfulMessage:  %s", successMsg);
		                                }
		                            }
		                        } else {
		                            responseCode = 1128;
		                        }
		                    } catch (ParseException e) {
		                        e.printStackTrace();
		                        return 1126;
		                    } catch (Exception e) {
		                        e.printStackTrace();
		                        return 1126;
		                    }
		                } else {
		                    Timber.e("HTTP status code is not http ok!!!. status code :  %s", statusCode);
		                }

		                connection.disconnect();  

		                // Every code other than 110, including -1 from a non-OK HTTP status, ends
		                // the call here without a resend.
		                if (responseCode != 110) {
		                    return responseCode;
		                }

		                // The server issued a fresh nonce: send the request once more with it
		                Timber.d("Got new nonce: " + userNonce + " Sending request again with new nonce");
		                // A new connection is needed because the first one has already been used
		                // for one request and disconnected.
		                HttpURLConnection retryConnection = (HttpURLConnection) new URL(url).openConnection();

		                retryConnection.setConnectTimeout(20*1000);
		                retryConnection.setReadTimeout(60*1000);

		                // The password must be rehashed with the new nonce, since the hash covers
		                // nonce + user + password.
		                String retryPassword = md5Hash(userNonce, user, password);

		                HashMap<String, String> retryParams = new HashMap<>();
		                retryParams.put("user", user);
		                retryParams.put("password", retryPassword);
		                retryParams.put("nonce", userNonce);
		                retryParams.put("type", "recharge");
		                retryParams.put("paymentType", String.valueOf(1));
		                if (!TextUtils.isEmpty(cardSerial))retryParams.put("cardSerial",cardSerial);
		                retryParams.put("cardNo", cardNo);

		                String retryData = FormEncoder.encode(retryParams);

		                retryConnection.setDoOutput(true);
		                retryConnection.setRequestMethod("POST");
		                retryConnection.setFixedLengthStreamingMode(retryData.getBytes().length);
		                retryConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		                PrintWriter retryOutput = new PrintWriter(retryConnection.getOutputStream());

		                retryOutput.print(retryData);
		                retryOutput.close();

		                int retryStatusCode = retryConnection.getResponseCode();
		                Timber.d("HTTP status code  %s", retryStatusCode);
		                if (retryStatusCode == HttpURLConnection.HTTP_OK) {
		                    BufferedReader reader = new BufferedReader(new InputStreamReader(retryConnection.getInputStream()));
		                    StringBuilder sb = new StringBuilder();
		                    String line = null;
		                    while ((line = reader.readLine()) != null) {
		                        sb.append(line);
		                    }
		                    reader.close();

		                    String responseBody = sb.toString().trim();

		                    Timber.d("Response before parsing  %s", responseBody);

		                    try {
		                        Timber.d("Response before parsing  %s", responseBody.trim());
		                        String[] parsedResponse = parseRechargeResponse(responseBody.trim());
		                        if (parsedResponse != null) {
		                            responseCode = Integer.parseInt(parsedResponse[0]);
		                            if (parsedResponse.length > 1) {
		                                String successMsg = parsedResponse[1].trim();
		                                Timber.d("RechargeByCardSuccessfulMessage:  %s", successMsg);
		                            }
		                        } else {
		                            responseCode = 1128;
		                        }
		                    } catch (ParseException e) {
		                        e.printStackTrace();
		                        return 1126;
		                    } catch (Exception e) {
		                        e.printStackTrace();
		                        return 1126;
		                    }
		                } else {
		                    Timber.e("HTTP status code is not http ok!!!. status code :  %s", retryStatusCode);
		                }

		                retryConnection.disconnect();
		                return responseCode;
		            } catch (Exception e) {
	                    Timber.e("Exeption during httpExecute of rechargeRequestByCardHttpPost - %s", e);
	                    // Counts attempts across the recursion. With retryCount zeroed by
	                    // startRecharge, the first four exceptions each trigger another call, and
	                    // the fifth returns 1125, so there are at most five attempts.
	                    retryCount++;
	                    if(retryCount >=5){
	                        return 1125;
	                    }
	                    // Passes userNonce, so a nonce renewed by a 110 reply before the exception
	                    // is used on the next attempt.
	                    responseCode = rechargeByCard(cardNo, cardSerial, userNonce);
	                }

	                return responseCode;
	        }

		    /**
		     * Sends the PIN and its own PIN password along with the hashed account password and
		     * paymentType 3. As with balance transfer, a failed send or an empty body gives -1,
		     * and otherwise the first comma-separated value is the code.
		     */
		    private int rechargeByPin(String pinNo, String pinPassword,String password,String nonce) {
                       Timber.d("*******Inside rechargeRequestByPinHttpPost*******");

	            HttpResponse response = null;

                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpEntityEnclosingRequestBase httpRequest = new HttpPost(url);

                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<>(1);
                    nameValuePairs.add(new BasicNameValuePair("user", user));
                    nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                    nameValuePairs.add(new BasicNameValuePair("password",password));
                    nameValuePairs.add(new BasicNameValuePair("type",  "recharge"));
                    nameValuePairs.add(new BasicNameValuePair("paymentType",String.valueOf(3)));
                    nameValuePairs.add(new BasicNameValuePair("pinNo", pinNo));
                    nameValuePairs.add(new BasicNameValuePair("pinPassword", pinPassword));
                    httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    response = httpClient.execute(httpRequest);
                } catch (Exception e) {
                    Timber.e("Exeption during httpExecute of rechargeRequestByPinHttpPost - %s", e);
                }
                
                
                // A failed execute leaves response null, so this check has to come before
                // getEntity is read.
                if (response == null || response.getEntity() == null) {
                    Timber.d("responseEntity is null");
                } else {
                    try {
                        String responseBody = EntityUtils.toString(response.getEntity());

                        Timber.d("Response before parsing  %s", responseBody.trim());

                        String[] parsedResponse = parseServerResponse(responseBody.trim());
                        if (parsedResponse != null) {
                            return Integer.parseInt(parsedResponse[0]);
                        } 
                        return -1;
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }          
                
		            return -1;   


		        }
		    
		    /**
		     * The dialog cannot be cancelled, so the user must press Ok. The field holds it so the
		     * click listener can dismiss this very dialog.
		     */
		    private void showResultDialog(String title, String message) {
				 dialog = new AlertDialog.Builder(context)
	  			.setTitle(title).setMessage(message).setCancelable(false)
	  			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	  				@Override
	  				public void onClick(DialogInterface dialogInterface, int which) {
	  					// After closing, a local broadcast with an empty "start_registration"
	  					// extra is sent. This happens on every outcome that shows this dialog,
	  					// success or failure, so any receiver is notified either way.
	  					dialog.dismiss();
	  					Intent intent = new Intent("com.revesoft.itelmobiledialer.dialerguiintent");
	  					intent.putExtra("start_registration", "");
	  					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	  					
	  				}

	  			}).create();
	  		 dialog.show();
		  }
	}
}
