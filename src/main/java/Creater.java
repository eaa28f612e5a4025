/*
 * Fills a template PDF form once per ISO week over a range of weeks and combines each month's
 * reports into one PDF. It first reads two hour values for the user from a database `users` table.
 * Then, for each week, it reads up to three note text files from a notes tree beside the output
 * folder and turns underscore codes into umlauts with `replace`. It then computes the week's
 * Monday and Sunday dates and its month folder, fills and saves the form, and rebuilds that
 * folder's merged.pdf.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Holds no fields, so each `generate` call keeps all of its state in locals.
 */
public class Creater {

    /**
     * Builds one report per week from startweek to endweek inclusive and saves it under
     * folder/year/MONTH. After each week it rebuilds that month's merged.pdf. If startweek is
     * greater than endweek, nothing is generated. Non-numeric week or year arguments throw
     * NumberFormatException. A week past the year's last ISO week ends the run.
     */
    public void generate(String folder, String vorlage, String name, String lehrjahr, String startweek, String endweek, String year, String username)
    {

        List<String> allLines = null;

        LogHandler logHandler = new LogHandler();

        int round = 0;
        int weekNumber = Integer.parseInt(startweek);
        int endWeek_int = Integer.parseInt(endweek);
        int year_int = Integer.parseInt(year);
        String startString = null;
        String endString = null;
        boolean generateBetrieb = false;

        File targetFolder = new File(folder);
        // Notes are looked up under this parent folder. If `folder` has no parent, such as a bare
        // "reports", this is null, and `new File(null, child)` resolves the notes path against the
        // working directory.
        File notizenFolder = targetFolder.getParentFile();

        File logFile = new File(notizenFolder, "defaults.txt");

        String gerade = "";
        String ungerade = "";
        String hour = "";
        String sec_hour = "";

        String databaseName = "stock_db";
        String user = System.getProperty("db.user", "<db-user>");
        String password = System.getProperty("db.password", "<db-password>");

        // The system properties db.user, db.password and db.url replace the built-in connection
        // values when set.
        String dbString = System.getProperty("db.url", "jdbc:mysql://db.example:3306/" + databaseName + "?useSSL=true");

        // 1. get Daten from db
        try (Connection connection = DriverManager.getConnection(dbString, user, password)) {

            String sql = "SELECT * FROM users WHERE username = ?";

            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setString(1, username);

            ResultSet rs = statement.executeQuery();

            // If several rows match, the last row's values win. With no row, or on a SQLException,
            // both stay "", so both hour fields of every report are left empty.
            while (rs.next()) {
                gerade = rs.getString("geradeWochen");
                ungerade = rs.getString("ungeradeWochen");
            }

            logHandler.log(gerade + ungerade);
        } catch(SQLException e) {
            logHandler.log(e.getMessage());
        }

        while (weekNumber <= endWeek_int) {

            String betrieb = "";
            String unterweisung = "";
            String schule = "";

            logHandler.log("Started round: " + round);
            logHandler.log("Checkpoint: 1");

            //notizen
            //                                   v-- Notizen Ordner
            File berichtFile = new File(notizenFolder, "notizen" + File.separator + year + File.separator + "kw" + weekNumber + File.separator + "betrieb.txt");
            logHandler.log("Checkpoint: 2");
            logHandler.log(berichtFile.getPath());

            if (berichtFile.exists()) {
                //inizialisieren der Notiz für den Wochentlichen Bericht

                generateBetrieb = true;

                try {
                    // Zeilenweise einlesen
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(berichtFile)));
                    String line = buffReader.readLine();
                    while (line != null) {
                        if (!line.isEmpty()) {
                            betrieb = betrieb + line + "\n";
                        }
                        line = buffReader.readLine();
                    }
                    // Datei schließen
                    buffReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else {
                logHandler.log("keine Betrieb Notizen. KW: " + weekNumber);
            }

            // Read the same way as betrieb.txt into its own form field.
            File unterweisungFile = new File(notizenFolder, "notizen" + File.separator + year + File.separator + "kw" + weekNumber + File.separator + "unterweisung.txt");
            if (unterweisungFile.exists()) {
                generateBetrieb = true;

                try {
                    // Zeilenweise einlesen
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(unterweisungFile)));
                    String line = buffReader.readLine();
                    while (line != null) {
                        if (!line.isEmpty()) {
                            unterweisung = unterweisung + line + "\n";
                        }
                        line = buffReader.readLine();
                    }
                    // Datei schließen
                    buffReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                logHandler.log("keine Unterweisung Notizen. KW: " + weekNumber);
            }

            // Read the same way as betrieb.txt into the school topics field.
            File schuleFile = new File(notizenFolder, "notizen" + File.separator + year + File.separator + "kw" + weekNumber + File.separator + "schule.txt");
            if (schuleFile.exists()) {
                generateBetrieb = true;

                try {
                    // Zeilenweise einlesen
                    BufferedReader buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(schuleFile)));
                    String line = buffReader.readLine();
                    while (line != null) {
                        if (!line.isEmpty()) {
                            schule = schule + line + "\n";
                        }
                        line = buffReader.readLine();
                    }
                    // Datei schließen
                    buffReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                logHandler.log("keine Schul Notizen. KW: " + weekNumber);
            }


            logHandler.log("Checkpoint: 3");

            //Dynamische Datums Angaben
            String newfolder = null;
            File tFolder = null;
            try {

                //ersetzten von _x mit Umlauten
                betrieb = replace(betrieb);
                unterweisung = replace(unterweisung);
                schule = replace(schule);

                // January 10 always falls in ISO week 1 or 2 of the week-based year that matches
                // year, so setting a week number within that year's range keeps that year. Early
                // January days can belong to the previous year's last week. A week past the year's
                // last one ends the run.
                LocalDate date = LocalDate.of(year_int, Month.JANUARY, 10);
                date.range(IsoFields.WEEK_OF_WEEK_BASED_YEAR).checkValidValue(weekNumber, IsoFields.WEEK_OF_WEEK_BASED_YEAR);
                // Changing the week keeps the day of week of January 10. Adjusting to MONDAY and
                // SUNDAY then stays inside that same ISO week.
                LocalDate dayInWeek = date.with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, weekNumber);
                LocalDate start = dayInWeek.with(DayOfWeek.MONDAY);
                LocalDate end = dayInWeek.with(DayOfWeek.SUNDAY);

                //Bericht von Mon - Son
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yy");

                // For year 2025 and week 1, Monday is 30.12.24 and Sunday is 05.01.25, so the
                // month below is JANUARY.
                startString = start.format(formatter);
                endString = end.format(formatter);

                // The enum name is the upper-case English month, such as "MARCH". A week that
                // spans two months is filed under the month of its Monday, but a first week that
                // starts in the previous year under the month of its Sunday, JANUARY.
                String month = (start.getYear() == year_int ? start : end).getMonth().name();

                // With folder "/r", year "2025" and week 1, this gives "/r/2025/JANUARY".
                newfolder = folder + "/" + year + "/" + month;
                logHandler.log(newfolder);
                tFolder = new File(newfolder);

                logHandler.log(tFolder.getPath());
            } catch (Exception e) {
                logHandler.log(e.getMessage());
                // Leaves the whole loop, not just this week, so no later week is generated. The
                // final log then shows the week that failed.
                break;
            }

            if (!tFolder.exists()) {
                tFolder.mkdirs();
                logHandler.log(targetFolder + "was created");
            } else {
                logHandler.log(targetFolder + "exists");
            }
            logHandler.log("Checkpoint: 4");

            File file = new File(vorlage);
            // The template is loaded fresh each week, so every report starts from the blank form.
            // A load failure is caught below, and the loop moves on to the next week.
            try (PDDocument document = PDDocument.load(file)) {

                listFields(document);
                logHandler.log("Checkpoint: 4.1");

                PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
                logHandler.log("Checkpoint: 4.2");

                // Field names must match the template exactly. A missing name gives null, and a
                // non-text field fails the cast. Either throws an unchecked exception that the
                // IOException handler does not catch, so it leaves `generate`.
                PDTextField fieldName = (PDTextField) acroForm.getField("Name desder Auszubildenden");
                fieldName.setValue(name);
                logHandler.log("Checkpoint: 4.3");

                PDTextField fieldJahr = (PDTextField) acroForm.getField("Ausbildungsjahr");
                fieldJahr.setValue(lehrjahr);
                logHandler.log("Checkpoint: 4.4");

                PDTextField fieldStartWeek = (PDTextField) acroForm.getField("Ausbildungswoche vom");
                fieldStartWeek.setValue(startString);
                logHandler.log("Checkpoint: 4.5");

                PDTextField fieldEndWeek = (PDTextField) acroForm.getField("bis zum");
                fieldEndWeek.setValue(endString);
                logHandler.log("Checkpoint: 4.6");

                PDTextField fieldBetrieblich = (PDTextField) acroForm.getField("Betriebliche Tätigkeiten");
                fieldBetrieblich.setValue(betrieb);
                logHandler.log("Checkpoint: 4.7");

                PDTextField fieldUnterweisungen = (PDTextField) acroForm.getField("Unterweisungen, betrieblicher Unterricht, sonstige Schulungen");
                fieldUnterweisungen.setValue(unterweisung);
                logHandler.log("Checkpoint: 4.8");

                PDTextField fieldSchule = (PDTextField) acroForm.getField("Themen des Berufsschulunterrichts");
                logHandler.log("Checkpoint: 4.9");
                logHandler.log(schule);
                fieldSchule.setValue(schule);

                logHandler.log("Checkpoint: 5");

                //betriebliche arbeitsstunden von db
                if (weekNumber % 2 == 0){
                    hour = gerade;
                }
                else{
                    hour = ungerade;
                }

                if (!"".equals(hour)){
                    // The two fields split a total of 38 hours: "22" gives "16". A non-numeric
                    // value throws NumberFormatException, which is not an IOException and leaves
                    // `generate`.
                    sec_hour = Integer.toString(38 - Integer.parseInt(hour));
                }

                // "Stunden_2" gets the database value and "Stunden" gets the remainder from 38.
                PDTextField fieldStunden = (PDTextField) acroForm.getField("Stunden_2");
                fieldStunden.setValue(hour);

                PDTextField fieldStunden2 = (PDTextField) acroForm.getField("Stunden");
                fieldStunden2.setValue(sec_hour);

                logHandler.log("Checkpoint: 6");

                // TODO: bei bedarf optionale nachträgliche felder eintragen

                File destinationFile = new File(newfolder + "/Wochenbericht_" + year + "_KW" + weekNumber + ".pdf");
                // Week 1 of 2025 is saved as Wochenbericht_2025_KW1.pdf. Any existing file with
                // that name is deleted first, so a rerun replaces it.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }

                logHandler.log(destinationFile.getPath());

                try {
                    document.save(destinationFile);
                    logHandler.log("Checkpoint: 7");
                } catch (IOException e) {
                    logHandler.log(e.getMessage());
                    // Rethrown to the outer handler, which logs it again and skips the merge for
                    // this week.
                    throw e;
                }

                document.close();
                logHandler.log("Checkpoint: 8");

                // alle Wochenberichte des Monatsordners zu merged.pdf zusammenfassen
                PDFMergerUtility ut = new PDFMergerUtility();

                File toMerge = new File(newfolder);
                // Lists every file in the month folder, including reports from earlier runs and
                // any non-report file, and all of them except merged.pdf become merge sources.
                File[] merges = toMerge.listFiles();
                // Shorter names first, then by name, so the merge follows week order: "KW9" comes
                // before "KW10".
                Arrays.sort(merges, Comparator.comparing((File f) -> f.getName().length()).thenComparing(File::getName));

                logHandler.log("Checkpoint: 9");

                // Deleted after the listing, so the old merged.pdf is still in `merges`. The name
                // check in the loop keeps it out of the sources.
                File mergerFile = new File(newfolder + "/merged.pdf");
                if (mergerFile.exists()) {
                    mergerFile.delete();
                }

                ut.setDestinationFileName(newfolder + "/merged.pdf");

                for (int x = 0; x < merges.length; x++) {
                    if (!merges[x].getName().equals("merged.pdf")) {
                        ut.addSource(merges[x]);
                    }
                }

                try {
                    // A merge failure is only logged, and this week's saved report remains.
                    ut.mergeDocuments(null);

                } catch (IOException e) {
                    logHandler.log(e.getMessage());
                }

                newfolder = folder;

            } catch (IOException e) {
                logHandler.log(e.getMessage());
            }

            logHandler.log("Checkpoint: 10");

            //reset
            generateBetrieb = false;
            betrieb = "";
            unterweisung = "";
            schule = "";

            logHandler.log("Ended round: " + round + " (KW: " + weekNumber + ")");

            round++;
            weekNumber++;
            // These are declared outside the loop. `sec_hour` is only set when `hour` is
            // non-empty, so without this reset a week with no hours would reuse the previous
            // week's remainder.
            hour = "";
            sec_hour = "";
        }
        // After a full run this is endweek + 1; after an early stop it is the week that failed.
        logHandler.log("Finished! Next week would be: KW" + weekNumber);
    }

    /**
     * Takes the document's AcroForm from its catalog and walks its top-level fields, reading each
     * one's value as a string and its fully qualified name.
     */
    public static void listFields(PDDocument doc) {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDAcroForm form = catalog.getAcroForm();
        List<PDField> fields = form.getFields();
        for (PDField field : fields) {
            String value = field.getValueAsString();
            String name = field.getFullyQualifiedName();
        }
    }


    /**
     * Swaps underscore codes for German letters, so "Pr_uefung" becomes "Prüfung" and "Stra_sze"
     * becomes "Straße". The patterns are regexes but contain no special characters, so they match
     * literally. Matching is case-sensitive, so "_AE" and "_ae" never overlap.
     */
    public String replace(String str) {

        str = str.replaceAll("_AE", "Ä");
        str = str.replaceAll("_ae", "ä");
        str = str.replaceAll("_OE", "Ö");
        str = str.replaceAll("_oe", "ö");
        str = str.replaceAll("_UE", "Ü");
        str = str.replaceAll("_ue", "ü");
        str = str.replaceAll("_sz", "ß");

        return str;
    }
}
