/*
 * The shop's server stand-in, part calendar: the calendar's start months, worked out from today's date, and the
 * month grid images that the pages name after their year and month (one placeholder grid, a plain solid image).
 * The designs, their page files and previews are plain files under files/HOST/download/2018_carlendar_s2.
 * The old calendar's bundled mini theme (download/calendar/mini/simple/xml): its cover and last page named after
 * the calendar's start year and two pages a month (A photo, B month; page_off_ the photo page unchosen), each
 * made from its template under download/calendar/mini/simple/template with the year and month put in.
 */
package server;

import java.nio.file.Files;
import java.time.YearMonth;

public final class CalendarEndpoints {

    private CalendarEndpoints() {
    }

    public static void register() throws Exception {
        ShopServer.on("/download/2018_carlendar_s2/calendar_start_setting.xml", request -> startSetting(YearMonth.now()));
        ShopServer.on("/download/calendar_s9/config.asp", request -> s8Config(YearMonth.now()));
        // The same placeholder bytes answer every grid address below, read once here, so a missing
        // file makes register throw.
        byte[] grid = Files.readAllBytes(ShopServer.files().toPath().resolve("files.example/download/calendar_s9/grid/gridicon.png"));
        int year = YearMonth.now().getYear();
        String old = "/download/calendar/mini/simple/xml/";
        // Addresses exist only for last year through two years ahead of the year at registration,
        // so other years get none.
        for (int y = year - 1; y <= year + 2; y++) {
            final int ofYear = y;
            ShopServer.on(old + "cover_" + y + ".xml", request -> oldPage("cover", ofYear, 0));
            ShopServer.on(old + "epliog_" + y + ".xml", request -> oldPage("epliog", ofYear, 0));
            for (int m = 1; m <= 12; m++) {
                final int ofMonth = m;
                String month = String.format("%d%02d", y, m);
                ShopServer.on(old + "page_" + month + "A.xml", request -> oldPage("page_A", ofYear, ofMonth));
                ShopServer.on(old + "page_off_" + month + "A.xml", request -> oldPage("page_A", ofYear, ofMonth));
                ShopServer.on(old + "page_" + month + "B.xml", request -> oldPage("page_B", ofYear, ofMonth));
            }
        }
        for (String design : new String[] {"simple"}) {
            for (int y = year - 1; y <= year + 2; y++) {
                ShopServer.on("/download/calendar_s9/grid/gridicon_" + design + "_" + y + "_epilog.png", request -> grid);
                ShopServer.on("/download/calendar_s9/grid/gridicon_" + design + "_year_" + y + "E.png", request -> grid);
                for (int m = 1; m <= 12; m++) {
                    for (String half : new String[] {"A", "B"}) {
                        ShopServer.on(String.format("/download/calendar_s9/grid/gridicon_%s_month_%d%02d%s.png", design, y, m, half),
                                request -> grid);
                    }
                }
            }
        }
    }

    /** An old calendar page of the mini theme: its template with the year and month. */
    static String oldPage(String template, int year, int month) throws Exception {
        String xml = new String(Files.readAllBytes(ShopServer.files().toPath()
                .resolve("app100.server.example/download/calendar/mini/simple/template/" + template + ".xml")), "UTF-8");
        return xml.replace("{YEAR}", String.valueOf(year)).replace("{MONTH}", String.valueOf(month));
    }

    /** The S8 calendar's sizes and designs (config.xml) with the start months of today's date. */
    static String s8Config(YearMonth now) throws Exception {
        String config = new String(Files.readAllBytes(ShopServer.files().toPath()
                .resolve("calendar.example/download/calendar_s9/config.xml")), "UTF-8");
        String start = startSetting(now);
        String months = start.substring(start.indexOf("  <start_calendar>"), start.indexOf("</calendar_start_setting>"));
        return config.replace("  <update_version>", months + "  <update_version>");
    }

    /** The months a calendar may start at (this month and the eleven after it); next January is the default. */
    static String startSetting(YearMonth now) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<calendar_start_setting>\n");
        xml.append("  <start_calendar>").append(YearMonth.of(now.getYear() + 1, 1)).append("</start_calendar>\n");
        xml.append("  <calendar_list>\n");
        for (int i = 0; i < 12; i++) {
            YearMonth month = now.plusMonths(i);
            xml.append("    <calendar><start_year_month>").append(month).append("</start_year_month><cover_year>")
                    .append(month.getYear()).append("</cover_year></calendar>\n");
        }
        return xml.append("  </calendar_list>\n</calendar_start_setting>\n").toString();
    }
}
