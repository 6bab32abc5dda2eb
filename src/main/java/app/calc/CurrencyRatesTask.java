/*
 * Downloads current exchange rates from one of three feeds, turns them into currency units and
 * writes them into the converter's currency category. doInBackground picks the feed from source.
 * Each feed path first calls setUp, which checks for a Wi-Fi or mobile connection, fills the
 * code-to-name and priority tables and resets rates, and only then fetches and parses. The parsers
 * add the feed's base currency and then each known currency, reusing matching units from
 * existingRates and changing them in place, after which the list is sorted and renumbered.
 * onPostExecute then either replaces the category's rows through the content provider and reports
 * the rate date, or shows errorMessage.
 */
package app.calc;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.syrevan.ucp_universal.ConvertActivity;
import com.syrevan.ucp_universal.DatabaseProvider;
import com.syrevan.ucplite.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Background results are Integer 0 for success and 1 for failure. Each path that returns 1 first
 * leaves a readable text in errorMessage, because onPostExecute shows only that text.
 */
public final class CurrencyRatesTask extends AsyncTask<ConvertActivityData, Object, Object> {
   /**
    * Activity taken from the first parameter in setUp; it supplies the connectivity service and
    * the resources for every error text.
    */
   public ConvertActivity activity;
   /**
    * Selects the feed: 0 is the XML feed based on the Canadian dollar, 1 the euro daily XML, and
    * any other value the JSON feed. setUp also uses it to choose the priority table.
    */
   public final int source;
   /**
    * Units the caller already holds. A fetched currency whose label matches one of these reuses
    * that same object, so its multiplier, and possibly its order, change in the caller's list too.
    */
   public Vector existingRates;
   /**
    * Units produced by this run, with the base currency first until the list is sorted. setUp
    * replaces it with an empty vector, so a run never keeps units from an earlier one.
    */
   public Vector rates;
   /**
    * setUp sets this to the same activity as activity; onPostExecute updates only this one.
    */
   public ConvertActivity targetActivity;
   /**
    * Maps a three-letter code to an English name and is null until setUp runs. Each parser drops
    * any currency absent from it, and unit labels are the code, a space and this name.
    */
   public Hashtable currencyNames = null;
   /**
    * Code-to-position table for the main currencies; getPriority falls back to 1000000 for any
    * other code.
    */
   public Hashtable priorities = null;
   /**
    * Date reported by the feed, shown in the status line and the toast; it stays empty when the
    * feed gives none.
    */
   public String rateDate = "";
   /**
    * Text for the failure toast, set on each path that returns 1.
    */
   public String errorMessage = "";

   /**
    * Only the feed choice is fixed here; all other state waits for setUp.
    */
   public CurrencyRatesTask(int src) {
      this.source = src;
   }

   /**
    * Gives callers the set-up step alone, with its 0 or 1 status, and does no fetching.
    */
   public Integer runLoad(ConvertActivityData... params) {
      return this.setUp(params);
   }

   /**
    * Must run before any parser, since the parsers read currencyNames, priorities, existingRates
    * and rates. It returns 1 with a connection-failure text when neither Wi-Fi nor mobile is
    * connected, otherwise 0. Only params[0] is read, so an empty array throws.
    */
   public final Integer setUp(ConvertActivityData... params) {
      activity = params[0].activity;
      targetActivity = activity;
      existingRates = params[0].items;
      // A fresh list for every run, so repeated calls start empty.
      rates = new Vector();
      ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Any other network type counts as not connected.
      NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      // Stays false when the device reports no Wi-Fi network at all, because getNetworkInfo then
      // returns null.
      boolean wifiConnected = false;
      if (wifiInfo != null) {
         wifiConnected = false;
         if (wifiInfo.isConnected()) {
            wifiConnected = true;
         }
      }

      NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      // Same null-safe check, for the mobile network.
      boolean mobileConnected = false;
      if (mobileInfo != null) {
         mobileConnected = false;
         if (mobileInfo.isConnected()) {
            mobileConnected = true;
         }
      }

      boolean connected = wifiConnected || mobileConnected;
      // No tables are built on this path, so currencyNames and priorities stay null. Each fetch
      // path checks for status 1 and stops before parsing.
      if (!connected) {
         errorMessage = activity.getResources().getString(R.string.currency_connection_failure);
         return 1;
      } else {
         // Only currencies listed here can appear in the result, since a feed code missing from
         // this table is skipped. The name also becomes part of the label used to match existing
         // units.
         currencyNames = new Hashtable();
         currencyNames.put("AED", "UAE Dirham");
         currencyNames.put("AFN", "Afghan Afghani");
         currencyNames.put("ALL", "Albanian Lek");
         currencyNames.put("AMD", "Armenian Dram");
         currencyNames.put("ANG", "Netherlands Antillean Guilder");
         currencyNames.put("AOA", "Angolan Kwanza");
         currencyNames.put("ARS", "Argentine Peso");
         currencyNames.put("AUD", "Australian Dollar");
         currencyNames.put("AWG", "Aruban Florin");
         currencyNames.put("AZN", "Azerbaijanian Manat");
         currencyNames.put("BAM", "Bosnian Convertible Mark");
         currencyNames.put("BBD", "Barbados Dollar");
         currencyNames.put("BDT", "Bangladeshi Taka");
         currencyNames.put("BGN", "Bulgarian Lev");
         currencyNames.put("BHD", "Bahraini Dinar");
         currencyNames.put("BIF", "Burundi Franc");
         currencyNames.put("BMD", "Bermudian Dollar");
         currencyNames.put("BND", "Brunei Dollar");
         currencyNames.put("BOB", "Bolivian Boliviano");
         currencyNames.put("BOV", "Bolivian Mvdol");
         currencyNames.put("BRL", "Brazilian Real");
         currencyNames.put("BSD", "Bahamian Dollar");
         currencyNames.put("BTN", "Bhutani Ngultrum");
         currencyNames.put("BWP", "Botswanan Pula");
         currencyNames.put("BYR", "Belarussian Ruble");
         currencyNames.put("BZD", "Belize Dollar");
         currencyNames.put("CAD", "Canadian Dollar");
         currencyNames.put("CDF", "Congolese Franc");
         currencyNames.put("CLF", "Chilean Unidades de fomento");
         currencyNames.put("CLP", "Chilean Peso");
         currencyNames.put("CNY", "Chinese Yuan Renminbi");
         currencyNames.put("COP", "Colombian Peso");
         currencyNames.put("COU", "Colombian Unidad de Valor Real");
         currencyNames.put("CRC", "Costa Rican Colon");
         currencyNames.put("CUC", "Cuban Peso Convertible");
         currencyNames.put("CUP", "Cuban Peso");
         currencyNames.put("CVE", "Cape Verde Escudo");
         currencyNames.put("CZK", "Czech Koruna");
         currencyNames.put("DJF", "Djibouti Franc");
         currencyNames.put("DKK", "Danish Krone");
         currencyNames.put("DOP", "Dominican Peso");
         currencyNames.put("DZD", "Algerian Dinar");
         currencyNames.put("EGP", "Egyptian Pound");
         currencyNames.put("ERN", "Eritrean Nakfa");
         currencyNames.put("ETB", "Ethiopian Birr");
         currencyNames.put("EUR", "Euro");
         currencyNames.put("FJD", "Fiji Dollar");
         currencyNames.put("FKP", "Falkland Islands Pound");
         currencyNames.put("GBP", "British Pound Sterling");
         currencyNames.put("GEL", "Georgian Lari");
         currencyNames.put("GHS", "Ghanaian Cedi");
         currencyNames.put("GIP", "Gibraltar Pound");
         currencyNames.put("GMD", "Gambian Dalasi");
         currencyNames.put("GNF", "Guinea Franc");
         currencyNames.put("GTQ", "Guatemalan Quetzal");
         currencyNames.put("GYD", "Guyana Dollar");
         currencyNames.put("HKD", "Hong Kong Dollar");
         currencyNames.put("HNL", "Honduran Lempira");
         currencyNames.put("HRK", "Croatian Kuna");
         currencyNames.put("HTG", "Haitian Gourde");
         currencyNames.put("HUF", "Hungarian Forint");
         currencyNames.put("CHE", "WIR Euro");
         currencyNames.put("CHF", "Swiss Franc");
         currencyNames.put("CHW", "WIR Franc");
         currencyNames.put("IDR", "Indonesian Rupiah");
         currencyNames.put("ILS", "New Israeli Sheqel");
         currencyNames.put("INR", "Indian Rupee");
         currencyNames.put("IQD", "Iraqi Dinar");
         currencyNames.put("IRR", "Iranian Rial");
         currencyNames.put("ISK", "Iceland Krona");
         currencyNames.put("JMD", "Jamaican Dollar");
         currencyNames.put("JOD", "Jordanian Dinar");
         currencyNames.put("JPY", "Japanese Yen");
         currencyNames.put("KES", "Kenyan Shilling");
         currencyNames.put("KGS", "Kyrgyz Som");
         currencyNames.put("KHR", "Cambodian Riel");
         currencyNames.put("KMF", "Comoro Franc");
         currencyNames.put("KPW", "North Korean Won");
         currencyNames.put("KRW", "South Korean Won");
         currencyNames.put("KWD", "Kuwaiti Dinar");
         currencyNames.put("KYD", "Cayman Islands Dollar");
         currencyNames.put("KZT", "Kazakh Tenge");
         currencyNames.put("LAK", "Laotian Kip");
         currencyNames.put("LBP", "Lebanese Pound");
         currencyNames.put("LKR", "Sri Lanka Rupee");
         currencyNames.put("LRD", "Liberian Dollar");
         currencyNames.put("LSL", "Lesotho Loti");
         currencyNames.put("LTL", "Lithuanian Litas");
         currencyNames.put("LVL", "Latvian Lats");
         currencyNames.put("LYD", "Libyan Dinar");
         currencyNames.put("MAD", "Moroccan Dirham");
         currencyNames.put("MDL", "Moldovan Leu");
         currencyNames.put("MGA", "Malagasy Ariary");
         currencyNames.put("MKD", "Macedonian Denar");
         currencyNames.put("MMK", "Burmese Kyat");
         currencyNames.put("MNT", "Mongolian Tugrik");
         currencyNames.put("MOP", "Macanese Pataca");
         currencyNames.put("MRO", "Mauritanian Ouguiya");
         currencyNames.put("MUR", "Mauritius Rupee");
         currencyNames.put("MVR", "Maldivian Rufiyaa");
         currencyNames.put("MWK", "Malawian Kwacha");
         currencyNames.put("MXN", "Mexican Peso");
         currencyNames.put("MXV", "Mexican Unidad de Inversion (UDI)");
         currencyNames.put("MYR", "Malaysian Ringgit");
         currencyNames.put("MZN", "Mozambican Metical");
         currencyNames.put("NAD", "Namibia Dollar");
         currencyNames.put("NGN", "Nigerian Naira");
         currencyNames.put("NIO", "Nicaraguan Cordoba Oro");
         currencyNames.put("NOK", "Norwegian Krone");
         currencyNames.put("NPR", "Nepalese Rupee");
         currencyNames.put("NZD", "New Zealand Dollar");
         currencyNames.put("OMR", "Omani Rial");
         currencyNames.put("PAB", "Panamanian Balboa");
         currencyNames.put("PEN", "Peruvian Nuevo Sol");
         currencyNames.put("PGK", "Papuan Kina");
         currencyNames.put("PHP", "Philippine Peso");
         currencyNames.put("PKR", "Pakistan Rupee");
         currencyNames.put("PLN", "Polish Zloty");
         currencyNames.put("PYG", "Paraguayan Guarani");
         currencyNames.put("QAR", "Qatari Rial");
         currencyNames.put("RON", "Romanian Leu");
         currencyNames.put("RSD", "Serbian Dinar");
         currencyNames.put("RUB", "Russian Ruble");
         currencyNames.put("RWF", "Rwanda Franc");
         currencyNames.put("SAR", "Saudi Riyal");
         currencyNames.put("SBD", "Solomon Islands Dollar");
         currencyNames.put("SCR", "Seychelles Rupee");
         currencyNames.put("SDG", "Sudanese Pound");
         currencyNames.put("SEK", "Swedish Krona");
         currencyNames.put("SGD", "Singapore Dollar");
         currencyNames.put("SHP", "Saint Helena Pound");
         currencyNames.put("SLL", "Sierra Leonean Leone");
         currencyNames.put("SOS", "Somali Shilling");
         currencyNames.put("SRD", "Surinam Dollar");
         currencyNames.put("SSP", "South Sudanese Pound");
         currencyNames.put("STD", "Sao Tomean Dobra");
         currencyNames.put("SVC", "El Salvador Colon");
         currencyNames.put("SYP", "Syrian Pound");
         currencyNames.put("SZL", "Swazi Lilangeni");
         currencyNames.put("THB", "Thai Baht");
         currencyNames.put("TJS", "Tajik Somoni");
         currencyNames.put("TMT", "Turkmen New Manat");
         currencyNames.put("TND", "Tunisian Dinar");
         currencyNames.put("TOP", "Tongan Pa\ufffdanga");
         currencyNames.put("TRY", "Turkish Lira");
         currencyNames.put("TTD", "Trinidad and Tobago Dollar");
         currencyNames.put("TWD", "New Taiwan Dollar");
         currencyNames.put("TZS", "Tanzanian Shilling");
         currencyNames.put("UAH", "Ukrainian Hryvnia");
         currencyNames.put("UGX", "Uganda Shilling");
         currencyNames.put("USD", "US Dollar");
         currencyNames.put("USN", "US Dollar (Next day)");
         currencyNames.put("USS", "US Dollar (Same day)");
         currencyNames.put("UYI", "Uruguay Peso en Unidades Indexadas");
         currencyNames.put("UYU", "Uruguayan Peso Uruguayo");
         currencyNames.put("UZS", "Uzbekistan Sum");
         currencyNames.put("VEF", "Venezuelan Bolivar Fuerte");
         currencyNames.put("VND", "Vietnamese Dong");
         currencyNames.put("VUV", "Vanuatuan Vatu");
         currencyNames.put("WST", "Samoan Tala");
         currencyNames.put("XAF", "CFA Franc BEAC");
         currencyNames.put("XCD", "East Caribbean Dollar");
         currencyNames.put("XDR", "SDR IMF");
         currencyNames.put("XOF", "CFA Franc BCEAO");
         currencyNames.put("XPF", "CFP Franc");
         currencyNames.put("YER", "Yemeni Rial");
         currencyNames.put("ZAR", "South African Rand");
         currencyNames.put("ZMK", "Zambian Kwacha");
         currencyNames.put("ZWL", "Zimbabwe Dollar");
         // Fixed list positions for the main currencies, depending on the rate source
         int sourceIndex = source;
         // In every case the feed's own base currency gets the smallest value: USD for the JSON
         // feed, EUR for source 1 and CAD for source 0. Codes not listed get 1000000 through
         // getPriority.
         switch(sourceIndex) {
         default:
            priorities = new Hashtable();
            priorities.put("USD", 999990);
            priorities.put("EUR", 999993);
            priorities.put("GBP", 999995);
            priorities.put("JPY", 999997);
            priorities.put("CAD", 999999);
            break;
         case 1:
            priorities = new Hashtable();
            priorities.put("EUR", 999989);
            priorities.put("USD", 999990);
            priorities.put("GBP", 999995);
            priorities.put("JPY", 999997);
            priorities.put("CAD", 999999);
            break;
         case 0:
            priorities = new Hashtable();
            priorities.put("CAD", 999989);
            priorities.put("USD", 999990);
            priorities.put("EUR", 999993);
            priorities.put("GBP", 999995);
            priorities.put("JPY", 999997);
         }

         // Request the counter page; its result is ignored
         try {
            URL counterUrl = new URL("https://counter.stats.example/counter.html");
            HttpURLConnection counterConnection = (HttpURLConnection)counterUrl.openConnection();
            counterConnection.setRequestMethod("GET");
            // getResponseCode is what sends the request and waits for the reply. Any failure here
            // is only logged, so it does not stop the fetch.
            counterConnection.getResponseCode();
            counterConnection.disconnect();
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Status 0 only means a network is up and the tables are ready; the rate feed itself has
         // not been contacted yet.
         return 0;
      }
   }

   /**
    * Runs off the main thread and returns Integer 0 or 1 for onPostExecute. Source 1 goes to
    * fetchEcbRates; source 0 and every other value are handled inline, each calling setUp first.
    */
   @Override
   public final Object doInBackground(ConvertActivityData[] params) {
      int sourceIndex = this.source;
      switch(sourceIndex) {
      default:
         // Default source is the JSON feed. Its USD entry must equal 1.0, or parseFxJson throws.
         int fxStatus = this.setUp(params);
         Integer fxResult = 1;
         if (fxStatus != 1) {
            try {
               URL url = new URL("https://www.fxexchangerate.com/rates.json");
               HttpURLConnection connection = (HttpURLConnection)url.openConnection();
               connection.setRequestMethod("GET");
               int responseCode = connection.getResponseCode();
               // Any other status code falls through to the message built after the read loop,
               // which ends with the code: the failure text, a space, then for example 404.
               if (responseCode == HttpURLConnection.HTTP_OK) {
                  InputStream inputStream = connection.getInputStream();
                  BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8);
                  StringBuilder builder = new StringBuilder();

                  // readLine drops line endings, so each line is joined back with a newline. The
                  // loop ends at end of stream, where the collected text is parsed.
                  while(true) {
                     String line = reader.readLine();
                     if (line == null) {
                        connection.disconnect();
                        String jsonText = builder.toString();
                        JSONObject json = new JSONObject(jsonText);
                        this.parseFxJson(json);
                        // Sorting uses ConversionUnit's own ordering. The renumbering below reads
                        // each unit's order before overwriting it.
                        Collections.sort(this.rates);

                        // Renumbers by sorted position: a unit whose order was above 99999 gets
                        // 100000 plus its index, and the others get index plus 1. For a sorted
                        // list whose units had orders 5, 999990 and 1000000, the new orders are 1,
                        // 100001 and 100002.
                        for(int index = 0; index < this.rates.size(); ++index) {
                           if (((ConversionUnit)this.rates.elementAt(index)).order > 99999) {
                              ((ConversionUnit)this.rates.elementAt(index)).order = 100000 + index;
                           } else {
                              ((ConversionUnit)this.rates.elementAt(index)).order = index + 1;
                           }
                        }

                        // Success needs more than one unit, because the base unit alone gives a
                        // size of 1. A feed with no usable rate therefore counts as failed.
                        if (this.rates.size() > 1) {
                           return 0;
                        }

                        this.errorMessage = this.activity.getResources().getString(R.string.currency_acquisition_failed);
                        return fxResult;
                     }

                     builder.append(line);
                     builder.append("\n");
                  }
               }

               // Reached only for a non-200 reply. The message is the failure text, a space and
               // the status code, and the method then returns 1 at its end.
               String prefix = this.activity.getResources().getString(R.string.currency_connection_failed);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix).append(" ").append(responseCode);
               this.errorMessage = messageBuilder.toString();
               connection.disconnect();
            } catch (IOException e) {
               String prefix = this.activity.getResources().getString(R.string.currency_io_exception);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
               String message = e.getMessage();
               String text = messageBuilder.append(message).toString();
               this.errorMessage = text;
               e.printStackTrace();
               return fxResult;
            } catch (JSONException e) {
               String prefix = this.activity.getResources().getString(R.string.currency_parse_exception);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
               String message = e.getMessage();
               String text = messageBuilder.append(message).toString();
               this.errorMessage = text;
               e.printStackTrace();
               return fxResult;
            } catch (Exception e) {
               String prefix = this.activity.getResources().getString(R.string.currency_exception);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
               String message = e.getMessage();
               String text = messageBuilder.append(message).toString();
               this.errorMessage = text;
               e.printStackTrace();
               return fxResult;
            }
         }

         return fxResult;
      case 1:
         return this.fetchEcbRates(params);
      case 0:
         // Source 0: the XML feed whose rates are quoted against the Canadian dollar.
         int bocStatus = this.setUp(params);
         Integer bocResult = 1;
         if (bocStatus != 1) {
            try {
               URL url = new URL("https://www.bankofcanada.ca/valet/fx_rss/");
               HttpURLConnection connection = (HttpURLConnection)url.openConnection();
               connection.setRequestMethod("GET");
               int responseCode = connection.getResponseCode();
               // A non-200 reply sets the message and drops to the return of 1 after the try.
               if (responseCode != HttpURLConnection.HTTP_OK) {
                  String prefix = this.activity.getResources().getString(R.string.currency_connection_failed);
                  StringBuilder messageBuilder = (new StringBuilder()).append(prefix).append(" ").append(responseCode);
                  this.errorMessage = messageBuilder.toString();
                  connection.disconnect();
               } else {
                  InputStream inputStream = connection.getInputStream();
                  // A default factory is not namespace-aware, which is why parseBankOfCanada looks
                  // up elements by prefixed names such as cb:exchangeRate. Entity references are
                  // left unexpanded.
                  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                  factory.setExpandEntityReferences(false);
                  // parse reads the whole stream before the next line closes the connection.
                  Document document = factory.newDocumentBuilder().parse(inputStream);
                  connection.disconnect();
                  this.parseBankOfCanada(document);
                  // Same sort and renumbering as the JSON path.
                  Collections.sort(this.rates);

                  for(int index = 0; index < this.rates.size(); ++index) {
                     if (((ConversionUnit)this.rates.elementAt(index)).order > 99999) {
                        ((ConversionUnit)this.rates.elementAt(index)).order = 100000 + index;
                     } else {
                        ((ConversionUnit)this.rates.elementAt(index)).order = index + 1;
                     }
                  }

                  if (this.rates.size() > 1) {
                     return 0;
                  }

                  this.errorMessage = this.activity.getResources().getString(R.string.currency_acquisition_failed);
                  return bocResult;
               }
            } catch (IOException e) {
               String prefix = this.activity.getResources().getString(R.string.currency_io_exception);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
               String message = e.getMessage();
               String text = messageBuilder.append(message).toString();
               this.errorMessage = text;
               e.printStackTrace();
               return bocResult;
            } catch (ParserConfigurationException e) {
               String prefix = this.activity.getResources().getString(R.string.currency_parse_exception);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
               String message = e.getMessage();
               String text = messageBuilder.append(message).toString();
               this.errorMessage = text;
               e.printStackTrace();
               return bocResult;
            } catch (SAXException e) {
               String prefix = this.activity.getResources().getString(R.string.currency_sax_parse_exception);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
               String message = e.getMessage();
               String text = messageBuilder.append(message).toString();
               this.errorMessage = text;
               e.printStackTrace();
               return bocResult;
            } catch (Exception e) {
               String prefix = this.activity.getResources().getString(R.string.currency_exception);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
               String message = e.getMessage();
               String text = messageBuilder.append(message).toString();
               this.errorMessage = text;
               e.printStackTrace();
               return bocResult;
            }
         }

         return bocResult;
      }
   }

   /**
    * Returns the fixed slot for a main currency, otherwise 1000000. That value is above 99999, so
    * the renumbering step gives such a unit a 100000-based position. Needs setUp to have run,
    * since priorities is null before that.
    */
   public final int getPriority(String s) {
      return priorities.containsKey(s) ? (Integer)priorities.get(s) : 1000000;
   }

   /**
    * Expects a top-level "f" object that holds "date" and "r", where "r" maps codes to rates with
    * USD fixed at 1.0; other top-level keys are ignored. Each rate becomes a multiplier of 1/rate,
    * so a code quoted at 0.5 gets 2.0.
    */
   public void parseFxJson(JSONObject json) throws Exception {
      JSONArray keys = json.names();

      for (int i = 0; i < keys.length(); i++) {
         String key = keys.getString(i);
         if (key.compareTo("f") == 0) {
            JSONObject feedObject = new JSONObject(json.getString(key));
            JSONArray feedFields = feedObject.names();

            for (int fieldIndex = 0; fieldIndex < feedFields.length(); fieldIndex++) {
               String field = feedFields.getString(fieldIndex);
               if (field.compareTo("date") == 0) {
                  this.rateDate = feedObject.getString(field);
               } else if (field.compareTo("r") == 0) {
                  JSONObject rateObject = new JSONObject(feedObject.getString(field));
                  JSONArray currencyCodes = rateObject.names();
                  // Rejects a feed not quoted against the US dollar, because USD is added below
                  // with a fixed multiplier of 1.0. A missing USD entry throws JSONException
                  // instead.
                  if (rateObject.getDouble("USD") != 1.0D) {
                     throw new Exception("No USD as default");
                  }

                  String usdName = (String)this.currencyNames.get("USD");
                  String usdLabel;
                  if (usdName != null) {
                     usdLabel = usdName;
                  } else {
                     usdLabel = "";
                  }

                  // Matching uses ConversionUnit equality against a unit built from the label
                  // only, e.g. "USD US Dollar". A match is reused, so the caller keeps the same
                  // object.
                  int usdIndex = this.existingRates.indexOf(new ConversionUnit("USD " + usdLabel));
                  ConversionUnit usdUnit;
                  if (usdIndex != -1) {
                     ConversionUnit existingUnit = (ConversionUnit) this.existingRates.elementAt(usdIndex);
                     existingUnit.multiplier = 1.0;
                     // An existing order of 99999 or less is kept as it is; a larger one is reset
                     // to the priority slot.
                     if (existingUnit.order > 99999) {
                        existingUnit.order = this.getPriority("USD");
                     }

                     usdUnit = existingUnit;
                  } else {
                     // A new unit takes its order from getPriority.
                     ConversionUnit conversionUnit = new ConversionUnit(0, "USD " + usdLabel, "", 1.0, 0.0, false, false, false, this.getPriority("USD"));
                     usdUnit = conversionUnit;
                  }

                  // The base unit goes in first, so it is present even when no other rate is
                  // usable.
                  this.rates.addElement(usdUnit);

                  for (int codeIndex = 0; codeIndex < currencyCodes.length(); codeIndex++) {
                     ConversionUnit unit = null;
                     String code = currencyCodes.getString(codeIndex);
                     // The value is read before any check, so a non-numeric entry throws and
                     // aborts the whole parse instead of skipping that one code.
                     double rate = rateObject.getDouble(code);
                     // Skips empty or short codes and zero rates, which also guards the division
                     // below. A rate of 1.25, for example, gives a multiplier of 0.8.
                     if (code != null && !code.equals("") && code.length() >= 3 && rate != 0.0D) {
                        double inverseRate = 1.0D / rate;
                        String currencyName = (String)this.currencyNames.get(code);
                        // USD is skipped here because it was already added as the base; codes
                        // missing from the name table are dropped too.
                        if (currencyName != null && !code.equals("USD")) {
                           int existingIndex = this.existingRates.indexOf(new ConversionUnit(code + " " + currencyName));
                           if (existingIndex != -1) {
                              ConversionUnit existingUnit = (ConversionUnit) this.existingRates.elementAt(existingIndex);
                              existingUnit.multiplier = inverseRate;
                              if (existingUnit.order > 99999) {
                                 existingUnit.order = this.getPriority(code);
                              }

                              unit = existingUnit;
                           } else {
                              ConversionUnit newUnit = new ConversionUnit(0, code + " " + currencyName, "", inverseRate, 0.0D, false, false, false, this.getPriority(code));
                              unit = newUnit;
                           }
                        }
                     }

                     // Only codes that passed every check add a unit.
                     if (unit != null) {
                        this.rates.addElement(unit);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Source 1: the euro-based daily XML. It follows the same flow as the inline paths: setUp,
    * fetch, parse, sort, renumber, and 0 only when more than one unit came out. params is cast to
    * ConvertActivityData[], so it must be that array type.
    */
   private final Object fetchEcbRates(Object[] params) {
      int status = this.setUp((ConvertActivityData[])params);
      Integer result = 1;
      if (status != 1) {
         try {
            URL url = new URL("https://www.ecb.europa.eu/stats/eurofxref/eurofxref-daily.xml");
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            // A non-200 reply stores the status code in the message and ends with the 1 returned
            // after the try.
            if (responseCode != HttpURLConnection.HTTP_OK) {
               String prefix = this.activity.getResources().getString(R.string.currency_connection_failed);
               StringBuilder messageBuilder = (new StringBuilder()).append(prefix).append(" ").append(responseCode);
               this.errorMessage = messageBuilder.toString();
               connection.disconnect();
            } else {
               InputStream inputStream = connection.getInputStream();
               DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
               factory.setExpandEntityReferences(false);
               Document document = factory.newDocumentBuilder().parse(inputStream);
               connection.disconnect();
               this.parseEcbXml(document);
               // Sorted and renumbered the same way as the other two feeds.
               Collections.sort(this.rates);

               for(int index = 0; index < this.rates.size(); ++index) {
                  if (((ConversionUnit)this.rates.elementAt(index)).order > 99999) {
                     ((ConversionUnit)this.rates.elementAt(index)).order = 100000 + index;
                  } else {
                     ((ConversionUnit)this.rates.elementAt(index)).order = index + 1;
                  }
               }

               if (this.rates.size() > 1) {
                  return 0;
               }

               this.errorMessage = this.activity.getResources().getString(R.string.currency_acquisition_failed);
               return result;
            }
         } catch (IOException e) {
            String prefix = this.activity.getResources().getString(R.string.currency_io_exception);
            StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
            String message = e.getMessage();
            String text = messageBuilder.append(message).toString();
            this.errorMessage = text;
            e.printStackTrace();
            return result;
         } catch (ParserConfigurationException e) {
            String prefix = this.activity.getResources().getString(R.string.currency_parse_exception);
            StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
            String message = e.getMessage();
            String text = messageBuilder.append(message).toString();
            this.errorMessage = text;
            e.printStackTrace();
            return result;
         } catch (SAXException e) {
            String prefix = this.activity.getResources().getString(R.string.currency_sax_parse_exception);
            StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
            String message = e.getMessage();
            String text = messageBuilder.append(message).toString();
            this.errorMessage = text;
            e.printStackTrace();
            return result;
         } catch (Exception e) {
            String prefix = this.activity.getResources().getString(R.string.currency_exception);
            StringBuilder messageBuilder = (new StringBuilder()).append(prefix);
            String message = e.getMessage();
            String text = messageBuilder.append(message).toString();
            this.errorMessage = text;
            e.printStackTrace();
            return result;
         }
      }

      return result;
   }

   /**
    * Returns the text of the first descendant with the given tag, read from that descendant's
    * first child node, or null when there is no such descendant. The search uses the literal tag
    * name, prefix included.
    */
   public static String getElementText(Element element, String s) {
      NodeList nodes = element.getElementsByTagName(s);
      return nodes != null && nodes.getLength() > 0 ? nodes.item(0).getFirstChild().getNodeValue() : null;
   }

   /**
    * Treats CAD as the base with multiplier 1 and takes each rate as given, without inverting it,
    * unlike the other two parsers. Nothing is added when the feed has no cb:exchangeRate element,
    * so the caller then reports failure.
    */
   public void parseBankOfCanada(Document document) {
      Element root = document.getDocumentElement();
      NodeList exchangeRates = root.getElementsByTagName("cb:exchangeRate");
      if (exchangeRates != null && exchangeRates.getLength() > 0) {
         String cadName = (String)this.currencyNames.get("CAD");
         String cadLabel;
         if (cadName != null) {
            cadLabel = cadName;
         } else {
            cadLabel = "";
         }

         int cadIndex = this.existingRates.indexOf(new ConversionUnit("CAD " + cadLabel));
         ConversionUnit cadUnit;
         if (cadIndex != -1) {
            ConversionUnit existingUnit = (ConversionUnit)this.existingRates.elementAt(cadIndex);
            existingUnit.multiplier = 1.0D;
            if (existingUnit.order > 99999) {
               existingUnit.order = this.getPriority("CAD");
            }

            cadUnit = existingUnit;
         } else {
            ConversionUnit newUnit = new ConversionUnit(0, "CAD " + cadLabel, "", 1.0D, 0.0D, false, false, false, this.getPriority("CAD"));
            cadUnit = newUnit;
         }

         this.rates.addElement(cadUnit);
         // The date comes from the first exchange-rate entry only.
         String observationPeriod = getElementText((Element)exchangeRates.item(0), "cb:observationPeriod");
         this.rateDate = observationPeriod;
         if (observationPeriod != null) {
            try {
               // Cuts the observation period to its first ten characters.
               observationPeriod = this.rateDate.substring(0, 10);
            } catch (IndexOutOfBoundsException ignored) {
               // shorter values are kept whole
            }

            this.rateDate = observationPeriod;
         } else {
            this.rateDate = "";
         }

         for(int index = 0; index < exchangeRates.getLength(); ++index) {
            ConversionUnit rateUnit = null;
            Element rateElement = (Element)exchangeRates.item(index);
            String value = getElementText(rateElement, "cb:value");
            String targetCurrency = getElementText(rateElement, "cb:targetCurrency");
            String baseCurrency = getElementText(rateElement, "cb:baseCurrency");
            // Strips a _NOON suffix so the code matches the currency table; USD_NOON becomes USD.
            if (targetCurrency.endsWith("_NOON")) {
               targetCurrency = targetCurrency.replace("_NOON", "");
            }

            // Only entries whose base currency is CAD are used; all others are skipped.
            if (targetCurrency != null && !targetCurrency.equals("") && baseCurrency != null && baseCurrency.equals("CAD")) {
               try {
                  // A value that is not a number throws here, and only that entry is skipped.
                  double rate = Double.parseDouble(value);
                  if (rate != 0.0D) {
                     String currencyName = (String)this.currencyNames.get(targetCurrency);
                     if (currencyName != null) {
                        int existingIndex = this.existingRates.indexOf(new ConversionUnit(targetCurrency + " " + currencyName));
                        ConversionUnit unit;
                        if (existingIndex != -1) {
                           ConversionUnit existingUnit = (ConversionUnit)this.existingRates.elementAt(existingIndex);
                           // The rate is stored as the multiplier directly, so 0.75 stays 0.75.
                           existingUnit.multiplier = rate;
                           if (existingUnit.order > 99999) {
                              existingUnit.order = this.getPriority(targetCurrency);
                           }

                           unit = existingUnit;
                        } else {
                           ConversionUnit newUnit = new ConversionUnit(0, targetCurrency + " " + currencyName, "", rate, 0.0D, false, false, false, this.getPriority(targetCurrency));
                           unit = newUnit;
                        }

                        rateUnit = unit;
                     }
                  }
               } catch (NumberFormatException ignored) {
                  // unparsable rates are skipped
               }
            }

            if (rateUnit != null) {
               this.rates.addElement(rateUnit);
            }
         }
      }

   }

   /**
    * Visits every Cube element, including the outer ones. Those without a currency attribute may
    * supply the date; those with one give a rate per euro, stored as 1/rate, so 1.25 becomes 0.8.
    * EUR is added first as the base with multiplier 1 whenever any Cube exists.
    */
   public void parseEcbXml(Document document) {
      Element root = document.getDocumentElement();
      NodeList cubes = root.getElementsByTagName("Cube");
      if (cubes != null && cubes.getLength() > 0) {
         // The label is written out here instead of being built from the name table; it matches
         // the table's code and name for EUR.
         int euroIndex = this.existingRates.indexOf(new ConversionUnit("EUR Euro"));
         ConversionUnit euroUnit;
         if (euroIndex != -1) {
            ConversionUnit existingUnit = (ConversionUnit)this.existingRates.elementAt(euroIndex);
            existingUnit.multiplier = 1.0D;
            if (existingUnit.order > 99999) {
               existingUnit.order = this.getPriority("EUR");
            }

            euroUnit = existingUnit;
         } else {
            ConversionUnit newUnit = new ConversionUnit(0, "EUR Euro", "", 1.0D, 0.0D, false, false, false, this.getPriority("EUR"));
            euroUnit = newUnit;
         }

         this.rates.addElement(euroUnit);

         for(int index = 0; index < cubes.getLength(); ++index) {
            ConversionUnit rateUnit = null;
            Element cube = (Element)cubes.item(index);
            // getAttribute returns an empty string for a missing attribute, so outer Cube elements
            // take the else branch.
            String currency = cube.getAttribute("currency");
            if (currency != "" && currency != null) {
               try {
                  double rate = Double.parseDouble(cube.getAttribute("rate"));
                  if (rate != 0.0D) {
                     double multiplier = 1.0D / rate;
                     // 1/rate is zero only for an infinite rate, and this check drops that case.
                     if (multiplier != 0.0D) {
                        String currencyName = (String)this.currencyNames.get(currency);
                        if (currencyName != null) {
                           int existingIndex = this.existingRates.indexOf(new ConversionUnit(currency + " " + currencyName));
                           ConversionUnit unit;
                           if (existingIndex != -1) {
                              ConversionUnit existingUnit = (ConversionUnit)this.existingRates.elementAt(existingIndex);
                              existingUnit.multiplier = multiplier;
                              if (existingUnit.order > 99999) {
                                 existingUnit.order = this.getPriority(currency);
                              }

                              unit = existingUnit;
                           } else {
                              ConversionUnit newUnit = new ConversionUnit(0, currency + " " + currencyName, "", multiplier, 0.0D, false, false, false, this.getPriority(currency));
                              unit = newUnit;
                           }

                           rateUnit = unit;
                        }
                     }
                  }
               } catch (NumberFormatException ignored) {
                  // unparsable rates are skipped
               }
            } else {
               // a Cube without a currency may carry the date of the rates
               String time = cube.getAttribute("time");
               if (time != "" && time != null) {
                  // A later time attribute overwrites an earlier one.
                  this.rateDate = time;
               }
            }

            if (rateUnit != null) {
               this.rates.addElement(rateUnit);
            }
         }
      }

   }

   /**
    * Runs on the main thread after doInBackground and receives its 0 or 1 status. On success it
    * saves the status line, rewrites the currency category's table through the content provider
    * and shows a toast with the date. On failure it only resets the progress state and shows
    * errorMessage.
    */
   @Override
   public final void onPostExecute(Object result) {
      int status = (Integer) result;
      String date;
      if (status == 0) {
         ConvertActivity target = this.targetActivity;
         Vector newRates = this.rates;
         date = this.rateDate;
         // The running flag is cleared in both branches.
         target.currencyUpdateRunning = false;
         // The bar shows as complete in both branches.
         target.setProgress(Window.PROGRESS_END);
         target.setProgressBarIndeterminateVisibility(false);
         // An empty or missing date is shown as a question mark.
         if (date == "" || date == null) {
            date = "?";
         }

         // Builds the status label for the configured source, two spaces, then the date. The array
         // is indexed by getCurrencySource, so it needs an entry for every source value.
         String info = target.getResources().getStringArray(R.array.currency_source_status)[target.settings.getCurrencySource()] + "  " + date;
         SharedPreferences.Editor editor = target.settings.sharedPreferences.edit();
         editor.putString("currencyRatesInfo", info);
         // commit writes synchronously, so the saved info is stored before the table is rewritten.
         editor.commit();
         String categoryIdent = target.unitStore.identOfCategory(target.settings.getCurrentCategory());
         // The status line is shown at once only while the currency category is open.
         if (categoryIdent.equals("c_currency")) {
            target.statusText.setText(info);
            target.statusText.setVisibility(View.VISIBLE);
         }

         UnitConverter unitStore = target.unitStore;
         // The currency category's id names its table: Cat followed by the id.
         int categoryIndex = unitStore.indexOfCurrencyCategory();
         int categoryId = ((NamedUnit)unitStore.categories.elementAt(categoryIndex)).id;
         Context context = unitStore.dbHelper.context;
         StringBuilder deleteBuilder = new StringBuilder("DELETE FROM Cat");
         String deleteTableId = Integer.toString(categoryId);
         String deleteQuery = deleteBuilder.append(deleteTableId).toString();
         // The whole DELETE statement goes in the selection argument, with no selection arguments.
         context.getContentResolver().delete(DatabaseProvider.AUTHORITY_URI, deleteQuery, null);
         // Numbered INSERT statements for the provider, plus their count under "size"
         ContentValues values = new ContentValues();

         int index;
         // Each unit becomes one INSERT stored under its index as key, "0", "1" and so on, in
         // sorted order. Every value is quoted as text.
         for(index = 0; index < newRates.size(); ++index) {
            ConversionUnit unitData = (ConversionUnit) newRates.elementAt(index);
            StringBuilder insertBuilder = new StringBuilder("INSERT INTO Cat");
            String tableId = Integer.toString(categoryId);
            String insertTable = insertBuilder.append(tableId).toString();
            String insertColumns = insertTable + "(Name, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse, Visibility, Hidden, Origin, ESName, DEName) ";
            String insertPrefix = insertColumns + "VALUES('";
            StringBuilder nameBuilder = (new StringBuilder()).append(insertPrefix);
            String unitName = unitData.label;
            String withName = nameBuilder.append(unitName).append("','").toString();
            StringBuilder abbrBuilder = (new StringBuilder()).append(withName);
            String unitAbbr = unitData.abbreviation;
            String withAbbr = abbrBuilder.append(unitAbbr).append("','").toString();
            StringBuilder categoryBuilder = (new StringBuilder()).append(withAbbr);
            String categoryText = Integer.toString(categoryId);
            String withCategory = categoryBuilder.append(categoryText).append("','").toString();
            StringBuilder positionBuilder = (new StringBuilder()).append(withCategory);
            String positionText = Integer.toString(unitData.order);
            String withPosition = positionBuilder.append(positionText).append("','").toString();
            StringBuilder posStr = (new StringBuilder()).append(withPosition);
            Locale loc = Locale.ENGLISH;
            double multiplier = unitData.multiplier;
            Object[] multiplierArgs = new Object[1];
            Double multiplierValue = multiplier;
            multiplierArgs[0] = multiplierValue;
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
            // Sixteen digits after the point keep nearly full double precision, so 2.0 is written
            // as 2.0000000000000000e+00.
            String multiplierText = String.format(loc, "%.16e", multiplierArgs);
            String withMultiplier = posStr.append(multiplierText).append("','").toString();
            StringBuilder posstr = (new StringBuilder()).append(withMultiplier);
            double offset = unitData.offset;
            Object[] offsetArgs = new Object[1];
            Double offsetValue = offset;
            offsetArgs[0] = offsetValue;
            String offsetText = String.format(loc, "%.16e", offsetArgs);
            String unitValue = posstr.append(offsetText).append("','").toString();
            StringBuilder inverseBuilder = (new StringBuilder()).append(unitValue);
            // The inverse flag is what fills the Inverse column.
            String inverseFlag = unitData.inverse ? "1" : "0";
            String withInverse = inverseBuilder.append(inverseFlag).append("','").toString();
            StringBuilder visibleBuilder = (new StringBuilder()).append(withInverse);
            String visibleFlag = unitData.visible ? "1" : "0";
            String withVisible = visibleBuilder.append(visibleFlag).append("','").toString();
            StringBuilder hiddenBuilder = (new StringBuilder()).append(withVisible);
            String hiddenFlag = unitData.hidden ? "1" : "0";
            // The hidden flag is the last flag value; ESName and DEName are written as NULL.
            String insertQuery = hiddenBuilder.append(hiddenFlag).append("','").append("',NULL,NULL)").toString();
            String key = Integer.toString(index);
            values.put(key, insertQuery);
         }

         String sizeText = Integer.toString(newRates.size());
         // The count under "size" tells the provider how many numbered entries the map holds; all
         // the inserts go through one update call.
         values.put("size", sizeText);
         context.getContentResolver().update(DatabaseProvider.AUTHORITY_URI, values, null, null);
         // Toast text: the source's updated label, the date (a question mark when there is none),
         // a blank line and the warning text.
         CharSequence updatedText = target.getResources().getStringArray(R.array.currency_source_updated)[target.settings.getCurrencySource()];
         StringBuilder toastBuilder = (new StringBuilder()).append(updatedText).append(" ");
         String toastPrefix = toastBuilder.append(date).append("\n\n").toString();
         CharSequence warning = target.getResources().getString(R.string.currency_warning);
         String toastText = toastPrefix + warning;
         Toast toast = Toast.makeText(target, toastText, Toast.LENGTH_LONG);
         toast.show();
      } else {
         // Failure: no rows are touched and the stored info is left as it was; only the message is
         // shown.
         ConvertActivity target = this.targetActivity;
         date = this.errorMessage;
         target.currencyUpdateRunning = false;
         target.setProgress(Window.PROGRESS_END);
         target.setProgressBarIndeterminateVisibility(false);
         Toast toast = Toast.makeText(target, date, Toast.LENGTH_LONG);
         toast.show();
      }
   }
}
