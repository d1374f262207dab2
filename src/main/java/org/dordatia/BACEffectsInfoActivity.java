/*
 * Builds an HTML page about the effects of alcohol at each BAC band and shows it in a WebView.
 * onCreate calls loadBands, which reads a string array resource whose entries start with a
 * three-digit band start in hundredths of ‰, and then calls buildHtml, which renders the bands in
 * order. For each band with a nonzero start, the page shows when BAC first reached that start,
 * then a box holding markers for peak BAC, current BAC and the legal limit when they fall in the
 * band. seenEntries is shared across all bands in one render, so a marker equal to a row already
 * printed is dropped.
 */
package org.dordatia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class BACEffectsInfoActivity extends Activity {
    /**
     * Background of band headers and of the right-floated entry blocks; bodyColor is the
     * background of each band's box.
     */
    private static String headerColor = "#404040";
    private static String bodyColor = "#202020";

    /**
     * A BAC value at a moment, with the HTML shown for it. Ordering and equality use only the
     * 4-minute period and the BAC rounded to 0.01‰, so two such entries count as one in a TreeSet.
     */
    class EffectEntry implements Comparable {
        final String html;
        final double bac; // In units of ‰
        final long time;

        public EffectEntry(long time, double bac) {
            super();
            this.bac = bac;
            this.time = time;
            // The label text comes from AppCore.getBacInFuture for this time and BAC; the other
            // constructor takes ready-made HTML instead.
            this.html = AppCore.getBacInFuture(BACEffectsInfoActivity.this, time, bac);
        }

        public EffectEntry(long time, double bac, String html) {
            super();
            this.bac = bac;
            this.time = time;
            this.html = html;
        }

        /**
         * Integer division puts milliseconds into 240000 ms (4-minute) buckets: times 0 to 239999
         * give period 0, and 240000 gives period 1.
         */
        private long getPeriod() { return time / 240000L; }
        /**
         * Rounds to hundredths of ‰, so 0.504‰ and 0.5‰ both give 50 and compare as equal.
         */
        private int getScaledBac() { return (int) Math.round(bac * 100); }

        private BACEffectsInfoActivity getOwner() {
            return BACEffectsInfoActivity.this;
        }

        int comparePeriod(EffectEntry e) {
            return (Long.valueOf(getPeriod())).compareTo(e.getPeriod());
        }

        int compareBac(EffectEntry e) {
            return (Integer.valueOf(getScaledBac())).compareTo(e.getScaledBac());
        }

        /**
         * Period comes first, so a band's markers list in time order, with BAC breaking ties
         * inside one 4-minute period.
         */
        public int compareEntries(EffectEntry e) {
            int result = comparePeriod(e);
            if (result == 0) result = compareBac(e);
            return result;
        }

        public int compareTo(Object arg) {
            return compareEntries((EffectEntry)arg);
        }

        /**
         * Matches compareEntries: another EffectEntry is equal when period and scaled BAC both
         * match, whatever its html.
         */
        public boolean equals(Object obj) {
            boolean result = true;
            if (this == obj)
                result = true;
            else if (obj == null)
                result = false;
            else if (getClass() != obj.getClass())
                result = false;
            else if (compareEntries((EffectEntry)obj) != 0)
                result = false;

            return result;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixes in the owning activity and the same period and scaled BAC that equals
            // compares, so equal entries of one activity share a hash.
            result = prime * result + getOwner().hashCode();
            result = prime * result + getScaledBac();
            long period = getPeriod();
            result = prime * result + (int)(period ^ (period >>> 32));

            return result;
        }
    } // EffectEntry

    /**
     * One BAC range with its resource id, its HTML text and a sorted set of markers. maxBac is not
     * final because loadBands sets it when the next band is parsed.
     */
    class EffectBand {
        final double minBac; // In units of ‰
        double maxBac; // In units of ‰
        final String id;
        final String html;
        final SortedSet<EffectEntry> markers = new TreeSet<EffectEntry>();

        public EffectBand(double minBac, String id, String html) {
            super();
            maxBac = 1000;  // Impossible BAC, just means that we do not have the next band yet
            this.minBac = minBac;
            this.id = id;
            this.html = html;
        }

        /**
         * The marker is dropped if an equal entry was already rendered as a row by appendEntry. An
         * equal marker already in the set is also ignored by the TreeSet.
         */
        void addMarker(long time, double bac) {
            EffectEntry marker = new EffectEntry(time, bac);
            if (!seenEntries.contains(marker)) markers.add(marker);
        }

        void addMarker(long time, double bac, String html) {
            EffectEntry marker = new EffectEntry(time, bac, html);
            if (!seenEntries.contains(marker)) markers.add(marker);
        }

        /**
         * A minBac of -1 marks the single error band that loadBands creates when parsing fails.
         */
        boolean isPlaceholder() {
            return minBac == -1;
        }

        /**
         * The lower bound is inclusive and the upper bound exclusive. For a band from 0.5 to 0.8,
         * 0.5 is covered and 0.8 is not; an open-ended band covers everything from minBac up.
         */
        boolean covers(double bac) {
            return (bac >= minBac) && (!hasUpperBound() || (bac < maxBac));
        }

        /**
         * False for the 1000 sentinel and for any maxBac of zero or below.
         */
        boolean hasUpperBound() {
            return (maxBac > 0) && (maxBac != 1000);
        }

        boolean startsAtZero() {
            return minBac == 0;
        }

        /**
         * Gives the BAC used to colour the header: 0 for a band starting at zero, minBac for an
         * open-ended band, otherwise the average, e.g. 0.5 and 0.8 give 0.65.
         */
        double midpoint() {
            return minBac != 0 ?
                    hasUpperBound() ? (minBac + maxBac) / 2 : minBac :
                    0;
        }
    } // EffectBand

    /**
     * Entries already rendered as rows by appendEntry, kept across all bands of a render so that
     * addMarker can skip duplicates.
     */
    final SortedSet<EffectEntry> seenEntries = new TreeSet<EffectEntry>();
    final List<EffectBand> bands = new ArrayList<EffectBand>();

    /**
     * For an entry "050<p>...</p>", the id is "050", the start is 50 / 100 = 0.5‰ and the HTML is
     * the rest of the string.
     */
    void loadBands() {
        bands.clear();
        String[] texts = getResources().getStringArray(R.array.bac_effects_array);
        for (String str : texts) {
            str = str.trim();
            String idStr = str.substring(0, 3);
            try {
                double bac = ((double) Integer.parseInt(idStr)) / 100;

                // Closing the previous band at this band's start makes the bands adjacent. Only
                // the last band keeps the 1000 sentinel and stays open-ended.
                int count = bands.size(); // Flush last band to restrict its maxBac
                if (count > 0) {
                    bands.get(count - 1).maxBac = bac;
                }

                bands.add(new EffectBand(bac, idStr, str.substring(3)));
            }
            catch(NumberFormatException e) {
                // Any bad code throws away the bands parsed so far and leaves one placeholder band
                // holding the error text, which appendBands then shows on its own.
                bands.clear();
                bands.add(new EffectBand(-1, "000", "<p>Error parsing BAC info: " + idStr + "</p>"));
                break; // Do not attempt to parse more data
            }
        }
    }

    /**
     * Writes a right-floated block: an optional header coloured as BAC 0, then the HTML coloured
     * for permille, followed by a clearing div.
     */
    void appendEffectRow(double permille, String html, String header, StringBuilder buffer) {
        buffer.append("<div>");
        buffer.append("<div style=\"");
        appendFloatStyle(buffer);
        buffer.append("\">");
        if (header != null) {
            appendSmallText(0, header, buffer);
            buffer.append("<br/>");
        }
        appendSmallText(permille, html, buffer);
        buffer.append("</div>"); // Float right block
        buffer.append("</div>");
        appendClearDiv(buffer);
    }

    void appendEffect(double permille, String html, StringBuilder buffer) {
        appendEffectRow(permille, html, null, buffer);
    }

    void appendColorStyle(double permille, StringBuilder buffer) {
        int color = AppCore.bacColor(permille);
        // For a colour with a full alpha byte, the hex string has eight digits and substring(2)
        // drops the alpha, e.g. 0xFF40A0C0 gives "ff40a0c0" and then "40a0c0".
        String hexStr = Integer.toHexString(color);
        hexStr = hexStr.substring(2);
        buffer.append("color:#");
        buffer.append(hexStr);
        buffer.append(";");
    }

    void appendBands(StringBuilder buffer) {
        if (hasNoData()) {
            // With no data, this shows either "No data" or the placeholder band's error HTML.
            buffer.append(bands.isEmpty() ? "<p>No data</p>" : bands.get(0).html);
        }
        else {
            for (EffectBand block : bands) {
                appendBand(block, buffer);
            }
        }
    }

    void appendEntry(EffectEntry entry, StringBuilder buffer) {
        // Recording the entry before rendering lets markers added later in appendBand skip an
        // equal entry.
        seenEntries.add(entry);
        // An entry at the second band's start, which is the first nonzero threshold, gets the
        // sober message as a header line above it.
        if ((bands.size() >= 2) && (entry.bac == bands.get(1).minBac)) {
            appendEffectRow(entry.bac, entry.html, AppCore.instance.totals.soberMessage, buffer);
        }
        else {
            appendEffect(entry.bac, entry.html, buffer);
        }
    }

    void appendBand(EffectBand block, StringBuilder buffer) {
        Totals totals = AppCore.instance.totals;
        // Using the larger of current and peak BAC keeps rows for thresholds that were passed
        // earlier, even after BAC has fallen.
        double actualBac = Math.max(totals.currentBac, totals.peakBac);

        if (block.startsAtZero()) {
            // The zero band shows only the sober-time entry, and only while BAC never reached the
            // second band's start, or when there is just one band.
            if ((bands.size() < 2) || (actualBac < bands.get(1).minBac)) {
                appendEntry(new EffectEntry(totals.soberTime, 0, totals.soberMessage), buffer);
            }
        }
        else {  // Non-zero start point
            if (!block.startsAtZero() && (actualBac > block.minBac)) {
                // The time BAC reached this band's start is shown above the band's box, but only
                // when BAC went strictly past that start.
                appendEntry(new EffectEntry(AppCore.instance.logSummary.timeAtBac(block.minBac).getTime(),
                                        block.minBac),
                        buffer
                );
            }

            buffer.append("<div style=\"background-color:" + bodyColor + ";padding:0.1em 0.5em;\">");
            appendBandHeader(block, buffer);

            // Each marker goes only into the band covering its BAC. The current-BAC marker is
            // stamped with the present time.
            if ((totals.peakBac > 0) && block.covers(totals.peakBac)) {
                block.addMarker(totals.peakTime, totals.peakBac, totals.peakMessage);
            }
            if ((totals.currentBac > 0) && block.covers(totals.currentBac)) {
                block.addMarker((new Date()).getTime(), totals.currentBac);
            }
            double lim = Settings2.legalLimitPermille;
            // The legal-limit marker appears only when a limit is set and BAC has already gone
            // past it.
            if ((lim > 0) && (actualBac > lim) && block.covers(lim)) {
                block.addMarker(AppCore.instance.logSummary.timeAtBac(lim).getTime(), lim);
            }

            // The markers block floats right, so it is written before the band text that flows
            // around it.
            appendBandEntries(block, buffer);
            buffer.append(block.html);
            buffer.append("</div>");
            appendClearDiv(buffer);
        }
    }

    /**
     * The page is a fixed dark stylesheet, then the rendered bands, then the right-aligned source
     * text from the resources.
     */
    String buildHtml() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("<!DOCTYPE html>");
        buffer.append("<html>");
        buffer.append("<head>");

        buffer.append("<title>Effects of alcohol</title>");

        buffer.append("<style type=\"text/css\">");
        buffer.append("body {background-color:Black;color:LightGray;font-family:\"arial\",sans-serif;}");
        buffer.append("p {color:LightGray;}");
        buffer.append("a {color:LightGray;}");
        buffer.append("ul {color:LightGray;}");
        buffer.append("h2 {color:White;}");
        buffer.append("h3 {color:White;}"); // No style for h1
        buffer.append("h4 {color:LightGray;}");
        buffer.append("hr {color:Gray;}");
        buffer.append("</style>");
        buffer.append("</head>");
        buffer.append("<body>");

        appendBands(buffer);

        buffer.append("<div style=\"text-align:right;\">" + getResources().getString(R.string.bacEffectsSource) + "</div>");
        buffer.append("</body>");
        buffer.append("</html>");
        return buffer.toString();
    }

    void appendSmallText(double bac, String html, StringBuilder buffer) {
        // Nesting two small tags shrinks the text twice; the colour comes from the BAC passed in.
        buffer.append("<small style=\"");
        appendColorStyle(bac, buffer);
        buffer.append("\"><small>");
        buffer.append(html);
        buffer.append("</small></small>");
    }

    void appendClearDiv(StringBuilder buffer) {
        buffer.append("<div style=\"clear:both;\"></div><br/>");
    }

    void appendBandHeader(EffectBand band, StringBuilder buffer) {
        buffer.append("<h3 id=\"");
        buffer.append(band.id);
        buffer.append("\"");
        buffer.append(" style=\"");
        appendColorStyle(band.midpoint(), buffer);
        buffer.append("background-color:" + headerColor);
        buffer.append(";padding:0.7em;\">");
        // The header reads "min - max" for a bounded band and "&gt; min" for the open-ended top
        // band.
        if (band.hasUpperBound()) {
            buffer.append(UnitConverter.formatConcentrationTrimmed(band.minBac));
            buffer.append(" - ");
            buffer.append(UnitConverter.formatConcentration(band.maxBac));
        }
        else {
            buffer.append("&gt; ");
            buffer.append(UnitConverter.formatConcentration(band.minBac));
        }
        buffer.append("</h3>");
    }

    void appendFloatStyle(StringBuilder buffer) {
        // padding: horizontally separate text from border
        // background: highlight block a little
        buffer.append("float:right;text-align:right;padding:0.3em 0.5em;background-color:" + headerColor + ";");
    }

    /**
     * Writes nothing for a band without markers; otherwise it writes the markers in sorted order,
     * separated by line breaks, in one floated block.
     */
    void appendBandEntries(EffectBand block, StringBuilder buffer) {
        if (!block.markers.isEmpty()) {
            buffer.append("<div style=\"");

            appendFloatStyle(buffer);

            buffer.append("\">");
            boolean first = true;
            for (EffectEntry entry : block.markers) {
                if (!first) {buffer.append("<br>");}

                appendSmallText(entry.bac, entry.html, buffer);
                first = false;
            }
            buffer.append("</div>");
        }
    }

    boolean hasNoData() {
        // True when the resource had no entries or parsing replaced the bands with the error
        // placeholder.
        return bands.isEmpty() || bands.get(0).isPlaceholder(); // No data for lowest band
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureMainActivity returns true, this activity closes right away without building
        // the page.
        if (AppCore.ensureMainActivity(this)) {
            finish();
            return;
        }

        setContentView(R.layout.bac_effects_info);

        // Must run before buildHtml, which reads bands.
        loadBands();
        WebView browser = (WebView) findViewById(R.id.BACEffectsWebView);
        browser.getSettings().setBuiltInZoomControls(true);

        browser.loadDataWithBaseURL("app:bacEffects", buildHtml(), "text/html", "utf-8", null);
    }   // onCreate
} // BACEffectsInfoActivity
