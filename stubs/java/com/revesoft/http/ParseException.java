// Stand-in for the HTTP library's unchecked parse error, caught by RechargeManager.
package com.revesoft.http;

public class ParseException extends RuntimeException {
}
