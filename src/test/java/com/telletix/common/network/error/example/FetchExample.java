/*
 * A command-line example that requests the URL in args[0] with five-second connect and read
 * timeouts and prints the HTTP response code. On an IOException it runs the parser and prints the
 * reason and message of the thrown NetworkingException. If the parser returns normally instead, it
 * prints the raw failure.
 */
package com.telletix.common.network.error.example;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import com.telletix.common.network.error.NetworkingException;
import com.telletix.common.network.error.NetworkingExceptionParser;

/**
 * Opens the URL given as the argument and prints the response code, or the reason the parser
 * reports for the failure.
 */
public class FetchExample {

    public static void main(final String[] args) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            System.out.println("Response code: " + connection.getResponseCode());
        } catch (IOException e) {
            try {
                // Returning normally means no rule matched, so the next line runs only in that
                // case.
                new NetworkingExceptionParser().handleNetworkingException(e);
                System.out.println("Failure not recognised: " + e);
            } catch (NetworkingException networkingException) {
                System.out.println("Reason: " + networkingException.getReason());
                System.out.println("Message: " + networkingException.getMessage());
            }
        } finally {
            // Runs on both the success path and the failure path.
            connection.disconnect();
        }
    }
}
