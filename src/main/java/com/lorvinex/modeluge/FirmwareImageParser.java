/*
 * Reads a firmware image description from XML into a FirmwareImage supplied by the caller, filling
 * its identification fields and, when asked, its binary contents. parseFirmwareImage sets up a
 * pull parser and hands it to readImage. readImage walks the root element, passes ident to
 * readIdent, and uses readString and skip to consume or pass over the other children. Image
 * payloads are decoded either from Intel HEX records, split into spans of contiguous addresses, or
 * from Base64 lines into one span at address 0. Each of readIdent, readString and skip leaves the
 * parser on the end tag of the element it consumed, so the caller's next() moves on to the
 * following sibling.
 */
package com.lorvinex.modeluge;

import android.util.Base64;
import android.util.Xml;

import com.lorvinex.util.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class FirmwareImageParser {
    /**
     * Fills the passed fwImage in place and returns that same object; a null stream returns it
     * untouched. In every other case the stream is closed, even when parsing throws, so callers
     * must not reuse it. With withSpans false only metadata and the image format are read.
     */
    public static FirmwareImage parseFirmwareImage(InputStream in, FirmwareImage fwImage, boolean withSpans) throws XmlPullParserException, IOException {
        if (in == null) {
            return fwImage;
        }
        else {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, tags match by plain name, and ns stays null in every
                // require call.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser work out the encoding itself.
                parser.setInput(in, null);
                // Moves past the prolog to the root start tag, which readImage expects to be the
                // current event.
                parser.nextTag();
                return readImage(parser, fwImage, withSpans);
            }
            finally {
                in.close();
            }
        }
    }

    // We don't use namespaces
    private static final String ns = null;

    private static FirmwareImage readImage(XmlPullParser parser, FirmwareImage fwImage, boolean withSpans) throws XmlPullParserException, IOException {
        // Two root tags are accepted: if the root isn't tos_image the first require throws, and
        // the camera_image require then decides, so an unknown root fails with the exception from
        // that second check.
        try {
            parser.require(XmlPullParser.START_TAG, ns, "tos_image");
        }
        catch (XmlPullParserException e) {
            parser.require(XmlPullParser.START_TAG, ns, "camera_image");
        }
        // The first END_TAG reached here is the root's own, because readIdent, readString or skip
        // fully consumes each child start tag before the next call to next().
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if ("ident".equals(name)) {
                readIdent(parser, fwImage);
            }
            else if (withSpans && "image".equals(name)) {
                fwImage.imageFormat = parser.getAttributeValue(null, "format");
                Timber.i("image format: %s", fwImage.imageFormat);
                String imageData = readString(parser, "image");
                // An empty image element gives null from readString and fails the parse instead of
                // yielding no spans.
                if (imageData == null) {
                    throw new XmlPullParserException("Missing image data");
                }
                BufferedReader br = new BufferedReader(new StringReader(imageData));
                if ("ihex".equals(fwImage.imageFormat))
                    fwImage.spans = loadIHexImageData(br);
                else if ("base64".equals(fwImage.imageFormat))
                    fwImage.spans = loadBase64ImageData(br);
            }
            else if ("image".equals(name) && fwImage.imageFormat == null) {
                // Without withSpans only the format is recorded, and only when none is set yet;
                // further image elements fall through to the plain skip below.
                fwImage.imageFormat = parser.getAttributeValue(null, "format");
                skip(parser);
            }
            else {
                skip(parser);
            }
        }
        return fwImage;
    }

    // Parses the contents of an ident.
    private static void readIdent(XmlPullParser parser, FirmwareImage fwImage) throws XmlPullParserException, IOException {
        // Fills fwImage from the children of ident in any order; a repeated tag overwrites the
        // earlier value.
        parser.require(XmlPullParser.START_TAG, ns, "ident");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String ident_name = parser.getName();

            // Reads the content of the known tags and skips all others;
            // images may carry different sets of tags
            switch (ident_name) {
                case "sw_bugfix_version":
                    // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so
                    // "0x1F" gives 31 and "010" gives 8; non-numeric text throws
                    // NumberFormatException out of the whole parse.
                    fwImage.sw_bugfix_version = Integer.decode(readString(parser, "sw_bugfix_version"));
                    break;
                case "sw_major_version":
                    fwImage.sw_major_version = Integer.decode(readString(parser, "sw_major_version"));
                    break;
                case "modeluge_api_version":
                    fwImage.modeluge_api_version = Integer.decode(readString(parser, "modeluge_api_version"));
                    break;
                case "modeluge_implementation_version":
                    fwImage.modeluge_implementation_version = Integer.decode(readString(parser, "modeluge_implementation_version"));
                    break;
                case "sw_minor_version":
                    fwImage.sw_minor_version = Integer.decode(readString(parser, "sw_minor_version"));
                    break;

                case "device_hardware_version":
                    fwImage.device_hardware_version = Integer.decode(readString(parser, "device_hardware_version"));
                    break;
                case "device_type_identificator":
                    // Short.decode takes the same forms but rejects values outside -32768..32767.
                    fwImage.device_type_identificator = Short.decode(readString(parser, "device_type_identificator"));
                    break;

                case "shared_changeset_id":
                    fwImage.shared_changeset_id = readString(parser, "shared_changeset_id");
                    break;
                case "tinyos_changeset_id":
                    fwImage.tinyos_changeset_id = readString(parser, "tinyos_changeset_id");
                    break;
                case "app_changeset_id":
                    fwImage.app_changeset_id = readString(parser, "app_changeset_id");
                    break;
                case "dsec_changeset_id":
                    fwImage.dsec_changeset_id = readString(parser, "dsec_changeset_id");
                    break;
                case "groundlib_changeset_id":
                    fwImage.groundlib_changeset_id = readString(parser, "groundlib_changeset_id");
                    break;
                case "smartdec_changeset_id":
                    fwImage.smartdec_changeset_id = readString(parser, "smartdec_changeset_id");
                    break;
                case "reprogramming_changeset_id":
                    fwImage.reprogramming_changeset_id = readString(parser, "reprogramming_changeset_id");
                    break;

                case "deluge_support":
                    fwImage.deluge_support = readString(parser, "deluge_support");
                    break;
                case "rfa1_def_channel":
                    fwImage.channel = Integer.decode(readString(parser, "rfa1_def_channel"));
                    break;
                case "defined_tos_am_group":
                    fwImage.defined_tos_am_group = Integer.decode(readString(parser, "defined_tos_am_group"));
                    break;
                case "platform":
                    fwImage.platform = readString(parser, "platform");
                    break;
                case "appname":
                    fwImage.appname = readString(parser, "appname");
                    break;
                case "uidhash":
                    // The final character is dropped and the rest is read as base 16, e.g. "abcd1"
                    // becomes "abcd" = 43981; empty text makes substring throw.
                    String uid = readString(parser, "uidhash");
                    fwImage.uidhash = Long.valueOf(uid.substring(0, uid.length() - 1), 16);
                    break;
                case "username":
                    fwImage.username = readString(parser, "username");
                    break;
                case "userhash":
                    fwImage.userhash = readString(parser, "userhash");
                    break;
                case "hostname":
                    fwImage.hostname = readString(parser, "hostname");
                    break;
                case "timestamp":
                    // Same form as uidhash: last character dropped, remainder parsed as
                    // hexadecimal.
                    String timest = readString(parser, "timestamp");
                    fwImage.timestamp = Long.valueOf(timest.substring(0, timest.length() - 1), 16);
                    break;

                case "avr_gcc_version":
                    fwImage.avr_gcc_version = readString(parser, "avr_gcc_version");
                    break;
                case "tms320c6x_compiler_version":
                    fwImage.tms320c6x_compiler_version = readString(parser, "tms320c6x_compiler_version");
                    break;

                default:
                    skip(parser);
                    break;
            }
        }

        // These six fields must be set after ident is read or the whole parse fails; values
        // already present on the fwImage passed in also satisfy the check.
        if (fwImage.device_type_identificator == null || fwImage.device_hardware_version == null ||
                fwImage.sw_major_version == null || fwImage.sw_minor_version == null ||
                fwImage.sw_bugfix_version == null || fwImage.timestamp == null) {
            throw new XmlPullParserException("Missing important metadata tags");
        }
    }

    // Extracts the text value of the given tag.
    private static String readString(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        // Returns null for an element with no text, e.g. <appname/>.
        String result = null;
        parser.require(XmlPullParser.START_TAG, ns, name);
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag skips trailing whitespace to the closing tag; a child element after the text
            // fails here or at the require below.
            parser.nextTag();
        }
        // Leaves the parser on the end tag, so the caller's loop continues with the next sibling.
        parser.require(XmlPullParser.END_TAG, ns, name);
        return result;
    }

    // Skips tags the parser isn't interested in. Uses depth to handle nested tags
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag; the depth count assumes that tag has already been
        // entered.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // For <a><b/></a>: starting at a gives 1, <b> 2, </b> 1, </a> 0, so the loop stops on a's
        // end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Decodes Intel HEX text, one record per line, into spans of consecutive addresses, each with
     * its start address and bytes.
     */
    private static List<FirmwareImageSpan> loadIHexImageData(BufferedReader br) throws IOException {
        // Extended segment address; base_addr is this value shifted left by 4 and is added to
        // every record offset.
        int ext_addr = 0;
        int base_addr = ext_addr;
        String line;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // last_addr is the address just past the previous data record; span_addr is the start of
        // the span being collected in baos.
        Integer last_addr = null;
        Integer curr_addr;
        Integer span_addr = null;
        LinkedList<FirmwareImageSpan> spans = new LinkedList<>();

        while ((line = br.readLine()) != null) {
            // Blank lines are skipped; on other lines the first character is never read and the
            // hex fields follow it.
            if (line.trim().isEmpty()) continue;
            // Fixed-width hex fields: length at characters 1-3, offset at 3-7, record type at 7-9,
            // checksum in the last two.
            int len = Integer.parseInt(line.substring(1, 3), 16);
            int offset = Integer.parseInt(line.substring(3, 7), 16);
            curr_addr = offset + base_addr;
            int tag = Integer.parseInt(line.substring(7, 9), 16);
            int crc = Integer.parseInt(line.substring(line.length() - 2), 16);

            // bs holds every byte after the first character, checksum included.
            byte[] bs = Utility.hexStringToByteArray(line.substring(1));
            int calc_crc = 0;
            // Sums all bytes except the checksum; the sign of Java bytes doesn't matter, because
            // only the low 8 bits are kept.
            for (int i = 0; i < bs.length - 1; i++) {
                calc_crc += bs[i];
            }

            // The checksum is the two's complement of that sum: for :0300300002337A1E the bytes
            // 03+00+30+00+02+33+7A sum to 0xE2, and 256-0xE2 = 0x1E matches. The second mask turns
            // 256, from a sum ending in 00, into 0.
            calc_crc = 256 - (calc_crc & 0xff);
            calc_crc = calc_crc & 0xff;
            // A mismatch in any record aborts the whole image with an IOException.
            if (crc != calc_crc) {
                Timber.e("crc: " + crc + " calc_crc: " + calc_crc);
                throw new IOException();
            }

            byte[] data = new byte[0];
            // An 11-character line is a record with no data (marker, length, offset, type,
            // checksum); longer lines carry bs minus the 4 header bytes and the 1 checksum byte.
            if (line.length() > 11) {
                data = new byte[bs.length - 5];
                System.arraycopy(bs, 4, data, 0, bs.length - 5);
            }

            // Record types 0x00 and 0x03 both take this path; the first such record opens the
            // first span.
            if (tag == 0x00 || tag == 0x03) {
                if (last_addr == null) {
                    last_addr = curr_addr;
                    span_addr = curr_addr;
                }
                // A record that doesn't start where the previous one ended closes the current span
                // and opens a new one. Two 16-byte records at 0x0000 and 0x0010 merge, but a
                // following one at 0x0100 starts a new span. A 0x03 record at such a gap stops
                // reading after the flush, without adding its own bytes.
                if (last_addr.intValue() != curr_addr) {
                    spans.add(new FirmwareImageSpan(span_addr, baos.toByteArray()));
                    if (tag == 0x03) {
                        break;
                    }
                    span_addr = curr_addr;
                    baos = new ByteArrayOutputStream();
                }
                baos.write(data);
                // last_addr uses the declared length from the header, not data.length, so
                // adjacency follows the header.
                last_addr = curr_addr + len;
            }
            else if (tag == 0x01) {
                // Type 0x01 adds whatever was collected, even if empty; bytes collected after the
                // last flush reach the result only through such a record.
                spans.add(new FirmwareImageSpan(span_addr, baos.toByteArray()));
                baos = new ByteArrayOutputStream();
                span_addr = curr_addr;
            }
            else if (tag == 0x02) {
                // Type 0x02 sets the base for the following records: a value of 0x1000 makes
                // base_addr 0x10000.
                ext_addr = Integer.parseInt(line.substring(9, 13), 16);
                base_addr = ext_addr << 4;
            }
            else {
                // Any other record type, e.g. 0x04, rejects the image.
                throw new IOException();
            }
        }

        return spans;
    }

    /**
     * Joins the Base64 decoding of each non-blank line into one span at address 0; a malformed
     * line makes Base64.decode throw IllegalArgumentException.
     */
    private static List<FirmwareImageSpan> loadBase64ImageData(BufferedReader br) throws IOException {
        String line;
        List<FirmwareImageSpan> l = new ArrayList<>(1);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((line = br.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            baos.write(Base64.decode(line, Base64.DEFAULT));
        }
        FirmwareImageSpan iis = new FirmwareImageSpan(0, baos.toByteArray());
        l.add(iis);
        // Logs the decoded length and a hex preview of the start of the data.
        Timber.i("image data length: %s", iis.data.length);
        Timber.i("beginning: %s", Utility.toHexString(iis.data, 32));

        return l;
    }

}
