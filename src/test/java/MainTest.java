/*
 * Runs the command-line entry point end to end in a temporary folder and reads the generated PDFs'
 * form fields back to check names, dates, note text, hours, folder layout and the merged monthly
 * file. Notes are plain text files under notizen, and hours come from a users table reached over
 * JDBC with the db.url, db.user and db.password system properties.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * JUnit gives each test a fresh directory, so outputs and notes never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    Path march() {
        return dir.resolve("out/2027/MARCH");
    }

    void run(String startweek, String endweek, String username) {
        Main.main(new String[] {dir.resolve("out").toString(), "vorlage.pdf", "Max Muster", "2", startweek, endweek, "2027", username});
    }

    static void user(String username, String gerade, String ungerade) throws SQLException {
        // Deleting first lets a test call this again for the same username, replacing its hours
        // rather than adding a second row.
        try (Connection connection = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
             PreparedStatement delete = connection.prepareStatement("DELETE FROM users WHERE username = ?");
             PreparedStatement insert = connection.prepareStatement("INSERT INTO users (username, geradeWochen, ungeradeWochen) VALUES (?, ?, ?)")) {
            delete.setString(1, username);
            delete.executeUpdate();
            insert.setString(1, username);
            insert.setString(2, gerade);
            insert.setString(3, ungerade);
            insert.executeUpdate();
        }
    }

    static Map<String, String> fields(Path pdf) throws IOException {
        Map<String, String> values = new HashMap<>();
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            // Keys are fully qualified field names and values their string form; a duplicate name
            // keeps the last field read.
            for (PDField field : document.getDocumentCatalog().getAcroForm().getFields()) {
                values.put(field.getFullyQualifiedName(), field.getValueAsString());
            }
        }
        return values;
    }

    @Test
    void generatesWeeklyReportsFromNotes() throws IOException {
        Path kw9 = Files.createDirectories(dir.resolve("notizen/2027/kw9"));
        // The assertion on Betriebliche Tätigkeiten expects the blank line to be dropped and the
        // _ue spelling to come out as ü.
        Files.writeString(kw9.resolve("betrieb.txt"), "Server aufgesetzt\n\nPr_uefung vorbereitet\n");
        Files.writeString(kw9.resolve("unterweisung.txt"), "Brandschutz\n");

        // A start week after the end week produces nothing, not even the year folder.
        run("10", "9", "nobody");
        assertFalse(Files.exists(dir.resolve("out/2027")));

        run("9", "10", "nobody");
        Map<String, String> report = fields(march().resolve("Wochenbericht_2027_KW9.pdf"));
        assertEquals("Max Muster", report.get("Name desder Auszubildenden"));
        assertEquals("2", report.get("Ausbildungsjahr"));
        // ISO week 9 of 2027 runs from Monday 01.03.27 to Sunday 07.03.27, hence the MARCH folder.
        assertEquals("01.03.27", report.get("Ausbildungswoche vom"));
        assertEquals("07.03.27", report.get("bis zum"));
        assertEquals("Server aufgesetzt\nPrüfung vorbereitet\n", report.get("Betriebliche Tätigkeiten"));
        assertEquals("Brandschutz\n", report.get("Unterweisungen, betrieblicher Unterricht, sonstige Schulungen"));
        assertEquals("", report.get("Themen des Berufsschulunterrichts"));
        assertHours("9", "", "");
        // Week 10 has no notes folder, so its activity field is empty.
        assertEquals("", fields(march().resolve("Wochenbericht_2027_KW10.pdf")).get("Betriebliche Tätigkeiten"));

        Files.writeString(kw9.resolve("schule.txt"), "Netzwerke\n");
        run("9", "9", "nobody");
        assertEquals("Netzwerke\n", fields(march().resolve("Wochenbericht_2027_KW9.pdf")).get("Themen des Berufsschulunterrichts"));

        // week 1 of 2026 starts on 29.12.25 and is filed under January, not December
        Main.main(new String[] {dir.resolve("out").toString(), "vorlage.pdf", "Max Muster", "2", "1", "1", "2026", "nobody"});
        assertTrue(Files.exists(dir.resolve("out/2026/JANUARY/Wochenbericht_2026_KW1.pdf")));
    }

    void assertHours(String week, String hours, String rest) throws IOException {
        Map<String, String> report = fields(march().resolve("Wochenbericht_2027_KW" + week + ".pdf"));
        assertEquals(hours, report.get("Stunden_2"));
        assertEquals(rest, report.get("Stunden"));
    }

    @Test
    void fillsHoursByWeekParity() throws Exception {
        user("parity", "30", "24");
        run("10", "11", "parity");
        // Even week 10 takes the geradeWochen value; in every case asserted here Stunden_2 plus
        // Stunden is 38, e.g. 30 + 8 and 24 + 14.
        assertHours("10", "30", "8");
        assertHours("11", "24", "14");

        // an odd week without hours keeps none of the even week's before it
        user("parity", "30", "");
        run("10", "11", "parity");
        assertHours("11", "", "");
    }

    @Test
    void mergesTheMonthInWeekOrder() throws IOException {
        run("9", "10", "nobody");
        try (PDDocument merged = PDDocument.load(march().resolve("merged.pdf").toFile())) {
            // There is one page per generated week of the month, and the first page must be week
            // 9's, identified by its start date.
            assertEquals(2, merged.getNumberOfPages());
            String firstPage = "";
            for (PDAnnotation widget : merged.getPage(0).getAnnotations()) {
                // Each widget's V entry is its field value, so the string collects the page's
                // filled values separated by semicolons.
                firstPage += widget.getCOSObject().getString(COSName.V) + ";";
            }
            assertTrue(firstPage.contains("01.03.27"), firstPage);
        }
    }
}
