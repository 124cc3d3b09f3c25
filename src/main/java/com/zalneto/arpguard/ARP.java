/*
 * Looks up entries in the device's neighbour (ARP) table, either an IP to its MAC or a MAC to some
 * other IP using it. Each public lookup picks a parser by SDK level. Below Android Q it splits the
 * lines of the kernel ARP table file; from Q on it runs the ip neighbour command and parses its
 * output. Each parser loads every record in its constructor, then walks them once through one
 * iterator. The flag of the last matched record is kept in a static field for get_arp_last_flag.
 */
package com.zalneto.arpguard;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;

public class ARP {
    /**
     * Changed only when a lookup finds a record, so after a miss it still holds the flag of an
     * earlier match.
     */
    private static String arp_last_flag = "";

    private abstract static class ArpParser {

        /**
         * One table row; the ip tool parser has no hw_type or mask to give and leaves them as
         * empty strings.
         */
        public static class ArpRecord {
            public String ip;
            public String hw_type;
            public String flag;
            public String mac;
            public String mask;
            public String device;
            public ArpRecord() { }
            public ArpRecord(String ip, String hw_type, String flag, String mac, String mask, String device) { this.ip = ip; this.hw_type = hw_type; this.flag = flag; this.mac = mac; this.mask = mask; this.device = device; }
        }




        public static final int METHOD_READ_ARP = 1;
        public static final int METHOD_IP_TOOL = 2;



        /**
         * Any value other than METHOD_IP_TOOL, including unknown ones, falls back to reading the
         * ARP file.
         */
        public static ArpParser getInstanse(int method) {
            switch (method) {
                case METHOD_IP_TOOL:
                    return new ArpParserIpTool();
                case METHOD_READ_ARP:
                default:
                    return new ArpParserReadArp();
            }
        }





        /**
         * Subclass constructors fill this and must set records_iterator afterwards, because next()
         * uses the iterator unchecked.
         */
        protected LinkedList<ArpRecord> records;
        protected Iterator<ArpRecord> records_iterator;



        /**
         * Consumes the shared iterator, so a second search on the same parser resumes after the
         * previous match instead of restarting; the public lookups create a fresh parser each
         * time.
         */
        public ArpRecord getRecordByIp(String ip) {
            ArpRecord record;
            while (true) {
                record = next();
                if (record == null) return null;
                if (record.ip.equals(ip)) return record;
            }
        }



        public ArpRecord getRecordByMac(String mac, String ignore) {
            ArpRecord record;
            while (true) {
                record = next();
                if (record == null) return null;
                if (record.mac.equals(mac)) {
                    if (!record.ip.equals(ignore)) return record;
                }
            }
        }



        /**
         * Returns null at the end instead of throwing, which the search loops use as their stop
         * signal.
         */
        public ArpRecord next() {
            if (records_iterator.hasNext()) return records_iterator.next();
            else return null;
        }

    }





    private static class ArpParserIpTool extends ArpParser {
        public ArpParserIpTool() {
            records = new LinkedList<ArpRecord>();

            Process exe = null;
            DataOutputStream os = null;
            DataInputStream in = null;
            String line;
            int i, il;
            StringBuilder ip, lladdr, dev, key;

            try {
                exe = Runtime.getRuntime().exec("ip neighbour show");
                os = new DataOutputStream(exe.getOutputStream());
                in = new DataInputStream(exe.getInputStream());
                while (true) {
                    line = in.readLine();
                    if (line == null) break;
                    // Lines without a link-layer address are dropped, so entries with no known MAC
                    // never become records.
                    if (!line.contains("lladdr")) continue;
                    ip = new StringBuilder();
                    lladdr = new StringBuilder();
                    dev = new StringBuilder();
                    key = new StringBuilder();
                    il = line.length();
                    i = 0;
                    while (i < il && line.charAt(i) != ' ') ip.append(line.charAt(i++));
                    // The remaining words are read one by one; the word after dev or lladdr is
                    // stored, and other words are read and discarded, so key ends holding the
                    // line's last word.
                    while (i < il) {
                        while (i < il && line.charAt(i) == ' ') ++i;
                        key.setLength(0);
                        while (i < il && line.charAt(i) != ' ') key.append(line.charAt(i++));
                        if (key.toString().equals("dev")) {
                            while (i < il && line.charAt(i) == ' ') ++i;
                            while (i < il && line.charAt(i) != ' ') dev.append(line.charAt(i++));
                        } else if (key.toString().equals("lladdr")) {
                            while (i < il && line.charAt(i) == ' ') ++i;
                            while (i < il && line.charAt(i) != ' ') lladdr.append(line.charAt(i++));
                        }
                    }
                    records.add(new ArpRecord(ip.toString(), "", (key.toString().equals("PERMANENT") ? "0x6" : ""), lladdr.toString(), "", dev.toString()));
                }
            } catch (IOException e) {
            } finally {
                // On an IOException the records parsed so far are kept; the streams are closed and
                // the process destroyed either way.
                try {
                    if (in != null) in.close();
                    if (os != null) os.close();
                } catch (IOException ignore) { }
                if (exe != null) exe.destroy();
            }


            // Set even when reading failed, so an empty list makes every lookup return null.
            records_iterator = records.listIterator(0);
        }
    }




    private static class ArpParserReadArp extends ArpParser {
        private final static String filename = "/proc/net/arp";

        public ArpParserReadArp() {
            records = new LinkedList<ArpRecord>();

            FileInputStream in = null; InputStreamReader reader = null; BufferedReader buffered_reader = null;
            String line;
            int i, len;
            StringBuilder ip, hw_type, flag, mac, mask, device;

            try {
                in = new FileInputStream(filename);
                reader = new InputStreamReader(in);
                buffered_reader = new BufferedReader(reader);

                ip = new StringBuilder(); hw_type = new StringBuilder(); flag = new StringBuilder();
                mac = new StringBuilder(); mask = new StringBuilder(); device = new StringBuilder();

                // Discards the column header line.
                buffered_reader.readLine();

                while ((line = buffered_reader.readLine()) != null) {
                    len = line.length();
                    i = 0;
                    // Columns are split on runs of spaces in order IP, HW type, Flags, HW address,
                    // Mask, Device; a short line leaves its trailing fields empty. The builders
                    // are reused and cleared before each field.
                    ip.setLength(0); while (i < len && line.charAt(i) != ' ') ip.append(line.charAt(i++));
                    while (i < len && line.charAt(i) == ' ') ++i;
                    hw_type.setLength(0); while (i < len && line.charAt(i) != ' ') hw_type.append(line.charAt(i++));
                    while (i < len && line.charAt(i) == ' ') ++i;
                    flag.setLength(0); while (i < len && line.charAt(i) != ' ') flag.append(line.charAt(i++));
                    while (i < len && line.charAt(i) == ' ') ++i;
                    mac.setLength(0); while (i < len && line.charAt(i) != ' ') mac.append(line.charAt(i++));
                    while (i < len && line.charAt(i) == ' ') ++i;
                    mask.setLength(0); while (i < len && line.charAt(i) != ' ') mask.append(line.charAt(i++));
                    while (i < len && line.charAt(i) == ' ') ++i;
                    device.setLength(0); while (i < len && line.charAt(i) != ' ') device.append(line.charAt(i++));
                    // The flag keeps the raw text of the flags column, unlike the ip tool parser.
                    records.add(new ArpRecord(ip.toString(), hw_type.toString(), flag.toString(), mac.toString(), mask.toString(), device.toString()));
                }
            } catch (IOException e) { }

            finally {
                try {
                    if (buffered_reader != null) buffered_reader.close();
                    if (reader != null) reader.close();
                    if (in != null) in.close();
                } catch (IOException ignore) { }
            }

            // Set after the try, so a missing or unreadable file gives an empty, searchable list.
            records_iterator = records.listIterator(0);
        }
    }










    /**
     * Retrieves arp pool element's by mac address
     * @param mac key mac's address
     * @param ip ip address to exclude from searching
     * @return string - ip by key
     */
    public static String get_arp_ip(String mac, String ip) {
        ArpParser parser;
        ArpParser.ArpRecord record;
        // The kernel file is used below Android Q and the ip command from Q on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) parser = ArpParser.getInstanse(ArpParser.METHOD_READ_ARP);
        else parser = ArpParser.getInstanse(ArpParser.METHOD_IP_TOOL);
        record = parser.getRecordByMac(mac, ip);
        // A miss returns an empty string and leaves arp_last_flag unchanged.
        if (record == null) return "";
        arp_last_flag = record.flag;
        return record.ip;
    }

    public static String get_arp_last_flag() { return arp_last_flag; }

    /**
     * Retrieves arp pool element's by ip address
     * @param ip key ip address
     * @return string - mac address by key
     */
    public static String get_arp_mac(String ip) {
        ArpParser parser;
        ArpParser.ArpRecord record;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) parser = ArpParser.getInstanse(ArpParser.METHOD_READ_ARP);
        else parser = ArpParser.getInstanse(ArpParser.METHOD_IP_TOOL);
        record = parser.getRecordByIp(ip);
        // As with the MAC lookup, a miss gives an empty string and keeps the earlier flag.
        if (record == null) return "";
        arp_last_flag = record.flag;
        return record.mac;
    }
}
