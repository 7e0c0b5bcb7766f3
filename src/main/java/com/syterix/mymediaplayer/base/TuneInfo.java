/*
 * Parses a qamtune URL into the tuning values that the player passes to the NGB tune call. The
 * frequency is the text between the prefix and the first "?". The query's key=value pairs set qam,
 * symbol-rate and service-id, with keys matched in any case, and other pairs are appended to
 * otherParam. Any value that is missing or fails to parse stays at its zero or empty default.
 */
package com.syterix.mymediaplayer.base;

public class TuneInfo {

    protected long frequency = 0; // / Frequency of the signal.
    protected int qam = 0; // / QAM modulation constellation.
    protected long symbolRate = 0; // / The symbol rate of the signal.
    protected int programNumber = 0; // / Service id of the program to be tuned.
    protected String otherParam = ""; // / 其他参数

    public TuneInfo(String URL) {
        URL = URL.substring("qamtune://".length());
        // The "?" must come after at least one character, so a URL without a query, or with an
        // empty frequency, leaves every field at its default.
        if (null != URL && URL.indexOf("?") > 0) {
            try {
                frequency = Long.parseLong(URL.substring(0, URL.indexOf("?")).trim());
                URL = URL.substring(URL.indexOf("?") + 1);
                if (URL.length() > 0) {
                    String[] params = URL.split("&");
                    for (int i = 0; i < params.length; i++) {
                        String[] method = params[i].trim().split("=");
                        // Pairs without exactly one "=" (for example "a=b=c") are skipped, and a
                        // bad number fails only its own pair.
                        if (null != method && 2 == method.length) {
                            try {
                            if (0 == method[0].trim().compareToIgnoreCase("qam")) {
                                qam = Integer.parseInt(method[1].trim());
                            } else if (0 == method[0].trim().compareToIgnoreCase("symbol-rate")) {
                                symbolRate = Long.parseLong(method[1].trim());
                            } else if (0 == method[0].trim().compareToIgnoreCase("service-id")) {
                                programNumber = Integer.parseInt(method[1].trim());
                            } else {
                                // Each unknown pair keeps a leading "&", so "foo=bar" appends
                                // "&foo=bar".
                                otherParam += "&" + method[0].trim() + "=" + method[1].trim();
                            }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
