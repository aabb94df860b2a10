/*
 * Maps the integer codes 1 to 48 to fixed string key names used for stored settings. Both methods
 * return the same literal for a code. Any code outside that range throws instead of returning.
 * Several of these literals also appear directly in PreferenceStore, which writes or removes them
 * without going through this lookup.
 */
package com.igaworks.adbrix.internal.storage;

public abstract class ConfigKeys {

    /**
     * Delegates to getKeyName with no extra handling, so it has the same range and throwing
     * behaviour.
     */
    public static final String getKey(final int key) {
        return ConfigKeys.getKeyName(key);
    }
    /**
     * Returns the literal for codes 1 through 48 and never returns null. Example: getKeyName(12)
     * and getKey(12) both return the string that PreferenceStore.clearStoredValues removes first.
     */
    public static String getKeyName(final int key) {
        switch (key) {

            case 1: {
                return "SU5UX1BSRUZFUkVOQ0VfVkVSU0lPTg==";
            }
            case 2: {
                return "Qk9PTEVBTl9ERUJVR19NT0RFX0VOQUJMRUQ=";
            }
            case 3: {
                return "U1RSSU5HX0FQUF9LRVk=";
            }
            case 4: {
                return "Qk9PTEVBTl9TREtfRElTQUJMRQ==";
            }
            case 5: {
                return "Qk9PTEVBTl9DT05GSUdfQURCUklYX1BBVVNF";
            }
            case 6: {
                return "Qk9PTEVBTl9DT05GSUdfQURCUklYX0FMTF9TVE9Q";
            }

            case 7: {
                return "TE9OR19DT05GSUdfUFJPUEVSVFlfS0VZX01BWA==";
            }
            case 8: {
                return "SlNPTl9PQkpFQ1RfQ09ORklHX0VWRU5UX1NBTVBMSU5HX0RBVEE=";
            }
            // PreferenceStore.putJsonArray writes its array under this same literal, so code 9
            // names that stored array.
            case 9: {
                return "SlNPTl9BUlJBWV9DT05GSUdfQkxPQ0tFRF9FVlRMSVNU";
            }


            case 10: {
                return "SlNPTl9PQkpFQ1RfVVNFUl9QUk9QRVJUWQ==";
            }
            case 11: {
                return "U1RSSU5HX1VTRVJfUFJPUEVSVFlfU05BUFNIT1RfSUQ=";
            }
            // Codes 12 to 18, 20 and 21 name keys that clearStoredValues removes. Code 19 is not
            // removed, so its value survives a clear.
            case 12: {
                return "U1RSSU5HX0FESUQ=";
            }
            case 13: {
                return "U1RSSU5HX0dBSUQ=";
            }
            case 14: {
                return "U1RSSU5HX1VVSUQ=";
            }
            case 15: {
                return "Qk9PTEVBTl9BRElEX09QVF9PVVQ=";
            }
            case 16: {
                return "U1RSSU5HX1BBQ0tBR0VfTkFNRQ";
            }
            case 17: {
                return "U1RSSU5HX0lOU1RBTExFUg==";
            }
            case 18: {
                return "U1RSSU5HX0FQUF9WRVJTSU9O";
            }
            case 19: {
                return "U1RSSU5HX0RFVklDRV9SRVNPTFVUSU9O";
            }
            case 20: {
                return "U1RSSU5HX0RGTl9JRA==";
            }
            case 21: {
                return "U1RSSU5HX0lHQVdfSUQ=";
            }
            case 22: {
                return "U1RSSU5HX0xBU1RfU1RBUlRfU0VTU0lPTl9JRA==";
            }
            case 23: {
                return "U1RSSU5HX0xBU1RfRU5EX1NFU1NJT05fSUQ=";
            }
            case 24: {
                return "TE9OR19MQVNUX09OX1JFU1VNRV9USU1F";
            }
            case 25: {
                return "TE9OR19MQVNUX09OX1BBVVNFX1RJTUU=";
            }
            case 26: {
                return "TE9OR19MQVNUX1NFU1NJT05fU1RBUlRfVElNRQ==";
            }
            case 27: {
                return "TE9OR19MQVNUX1NFU1NJT05fRU5EX1RJTUU=";
            }

            case 28: {
                return "U1RSSU5HX1NFU1NJT05fSUQ=";
            }
            case 29: {
                return "U1RSSU5HX09QRU5FRF9EQVRFX1dIRU5fREFJTFlfRklSU1RfT1BFTg==";
            }
            case 30: {
                return "TE9OR19FVkVOVF9PUkRFUl9OTw==";
            }
            case 31: {
                return "TE9OR19TRVNTSU9OX09SREVSX05P";
            }

            case 32: {
                return "U1RSSU5HX0xBU1RfRklSU1RfT1BFTl9JRA==";
            }
            case 33: {
                return "U1RSSU5HX0xBU1RfREVFUExJTktfSUQ=";
            }
            case 34: {
                return "U1RSSU5HX0xBU1RfT1BFTl9JRA==";
            }
            case 35: {
                return "U1RSSU5HX1BSRVZfSUQ=";
            }

            case 36: {
                return "U1RSSU5HX0xBU1RfQUJYX1RJRA==";
            }
            case 37: {
                return "U1RSSU5HX0xBU1RfREVGRVJSRURfREVFUF9MSU5L";
            }
            case 38: {
                return "SU5UX0xBU1RfREVGRVJSRURfREVFUF9MSU5LX1JFU1VMVA==";
            }
            case 39: {
                return "TE9OR19MQVNUX0RFRkVSUkVEX0RFRVBfTElOS19SRUdJU1RFUkVEX1RJTUVTVEFNUA==";
            }
            // Every code from 40 to 48 is also removed by clearStoredValues.
            case 40: {
                return "U1RSSU5HX0lOU1RBTExfUkVGRVJSRVI=";
            }
            case 41: {
                return "TE9OR19SRUZFUlJFUl9DTElDS19USU1FU1RBTVBfU0VDT05EUw==";
            }
            case 42: {
                return "TE9OR19JTlNUQUxMX0JFR0lOX1RJTUVTVEFNUF9TRUNPTkRT";
            }
            case 43: {
                return "Qk9PTEVBTl9HT09HTEVfUExBWV9JTlNUQU5UX1BBUkFN";
            }
            case 44: {
                return "TE9OR19SRUZFUlJFUl9DTElDS19USU1FU1RBTVBfU0VSVkVSX1NFQ09ORFM=";
            }
            case 45: {
                return "TE9OR19JTlNUQUxMX0JFR0lOX1RJTUVTVEFNUF9TRVJWRVJfU0VDT05EUw==";
            }
            case 46: {
                return "SU5UX0FQUF9JTlNUQUxMX0NPTVBMRVRFRA==";
            }
            case 47: {
                return "U1RSSU5HX0NMSUNLX0FES0VZ";
            }
            case 48: {
                return "SU5UX0FQUF9GSVJTVF9PUEVO";
            }
        }
        // Reached for any unmatched code, such as 0 or 49. Throwing null raises a
        // NullPointerException.
        throw null;
    }
}
