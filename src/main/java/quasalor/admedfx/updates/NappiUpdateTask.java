/*
 * Imports product records from a fixed-width text file read line by line through the inherited
 * reader, and updates the local product table. A leading type-200 header opens a zip export. Each
 * later line counts towards progress and is skipped unless its update date is no earlier than
 * three days before the last recorded update. Type-202 records create or update products, type-224
 * records mark them discontinued, and the 299 summary is logged. Kept lines go to the zip when
 * dated within the last year. State shared across lines includes the name+strength set, the byte
 * counters and the zip stream, which becomes null after a write failure.
 */
package quasalor.admedfx.updates;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Product_Nappi;
import quasalor.admedfx.tables.UpdateMeta;

/**
 * Reads the latest fixed length field text file from Nappi.
 * Imports the product data into the local database.
 */
public class NappiUpdateTask extends ImportTaskBase
{
    // Fixed length field extraction positions for nappi txt file (start : end)
    private enum Nap
    {
        /**
         * CODE drops one leading zero only, e.g. columns holding "0123456" give "123456", while
         * "00123" gives "0123".
         */
        REC_TYPE(7, 10), CODE(10, 20) {
            String get(String line)
            {
                // drop a leading zero from the code if present
                return line.substring((line.charAt(start) == '0') ? start + 1 : start, end).trim();
            }
        },
        NAME(20, 60), STRENGTH(60, 75), FORM(75, 80), PACK(80, 89),
        STOP(116, 124), SURGICAL(138, 139), REASON(160, 189),
        UPDATED(242, 250);

        /**
         * Zero-based substring bounds, start inclusive and end exclusive, so a line shorter than
         * end makes get throw.
         */
        int start, end;

        Nap(int start, int end)
        {
            this.start = start;
            this.end = end;
        }

        String get(String line)
        {
            return line.substring(start, end).trim();
        }
    } //-------------------------------------------------------------------------------------------------------


    /**
     * Holds name plus lowercased strength for each 202 record that passed the formulation filter;
     * an empty set also marks that no product has been reached yet.
     */
    private final Set<String> nappiSet = new HashSet<>();
    /**
     * Both are yyyyMMdd digit strings of fixed width, so String.compareTo orders them by date.
     */
    private final String LAST_UPDATE, YEAR_AGO;    // date yyyyMMdd format
    private final int NEW_LINE = 10;    // new line char (\n)
    private ZipOutputStream nappiOut;
    /**
     * Adds line length plus one per line as an estimate of bytes read, counting the newline
     * stripped by readLine.
     */
    private long byteCount;
    private final DateFormat nappiDate = new SimpleDateFormat("yyyyMMdd");


    public NappiUpdateTask(File updateFile, UpdateMeta lastUpdateData)
    {
        super(updateFile);

        // 31_536_000_000 ms is 365 × 86_400_000, so leap days are ignored.
        YEAR_AGO = nappiDate.format(new Date(System.currentTimeMillis() - 31_536_000_000L));  // subtract 365 days in ms

        // 3 days before last update
        long lastUpdateMillis = lastUpdateData.getFdate().getTime() - 259_200_000L;    // 3 days in ms
        // 259_200_000 ms is 3 × 86_400_000, which widens the window so records dated up to three
        // days before the last update are read again.
        LAST_UPDATE = nappiDate.format(new Date(lastUpdateMillis));
    }


    @Override
    protected Void call() throws Exception
    {
        String line;
        int count201 = 0, count202 = 0, count224 = 0;

        byteCount = 0;

        line = br.readLine();
        // When the first line is not a 200 header, no zip is opened and that line is handled by
        // the loop like any other record.
        if (Nap.REC_TYPE.get(line).equals("200"))
        {
            String version = line.substring(40, 43);
            log("File opened, version " + version + " detected.\n");
            try
            {
                // create a zip file for the output
                String outFile = System.getProperty("user.dir") + "/temp/" + "NappiUpdate.zip";
                nappiOut = new ZipOutputStream(new FileOutputStream(outFile));
                nappiOut.putNextEntry(new ZipEntry("NappiData.txt"));
            }
            catch (IOException ex)
            {       // if any problem with writing, just don't do it
                ex.printStackTrace();
            }
            // The header is counted here because the loop starts from the next line.
            byteCount += line.length() + 1;
            line = br.readLine();
        }

        log("Fixed length field extraction will be as follows:\n");
        for (Nap field: Nap.values())
        {
            // Four-letter field names get an extra tab so the arrows line up in the log.
            if (field.toString().length() == 4)
                log(field + "\t\t -> \t" + field.start + " : " + field.end);
            else
                log(field + "\t -> \t" + field.start + " : " + field.end);
        }
        log("");

        while (line != null && !isCancelled())
        {
            byteCount += line.length() + 1;
            updateProgress(byteCount, fileSize);

            // A result above -1 means UPDATED is equal to or later than LAST_UPDATE; older records
            // of every type, the summary included, are skipped.
            if (Nap.UPDATED.get(line).compareTo(LAST_UPDATE) > -1)
            {
                switch (Nap.REC_TYPE.get(line))
                {
                    case "201":
                        count201++;
                        break;

                    case "202":
                        count202++;
                        addProduct(line);
                        break;

                    case "224": // discontinued
                        count224++;
                        hideProduct(line);
                        break;

                    // The summary holds six-digit counts per record type at fixed columns, and
                    // those of 201, 202 and 224 are shown beside the counts processed here.
                    case "299": // summary record
                        log("\n Summary:\n");
                        log("201 Record Count: " + line.subSequence(19, 25) + "\tProcessed: " + count201);
                        log("202 Record Count: " + line.subSequence(25, 31) + "\tProcessed: " + count202 + "  (Products)");
                        log("203 Record Count: " + line.subSequence(31, 37) + "  (Sources)");
                        log("204 Record Count: " + line.subSequence(37, 43));
                        log("205 Record Count: " + line.subSequence(43, 49));
                        log("206 Record Count: " + line.subSequence(49, 55));
                        log("209 Record Count: " + line.subSequence(55, 64));
                        log("215 Record Count: " + line.subSequence(64, 70));
                        log("216 Record Count: " + line.subSequence(70, 76));
                        log("219 Record Count: " + line.subSequence(88, 94));
                        log("220 Record Count: " + line.subSequence(94, 100));
                        log("224 Record Count: " + line.subSequence(118, 124) + "\tProcessed: " + count224 + "  (Discontinued)");
                        log("225 Record Count: " + line.subSequence(124, 130));
                        log("226 Record Count: " + line.subSequence(130, 136));
                        log("227 Record Count: " + line.subSequence(136, 142));
                        log("228 Record Count: " + line.subSequence(142, 148));
                        log("229 Record Count: " + line.subSequence(148, 154));
                        log("230 Record Count: " + line.subSequence(154, 160));
                        break;

                    default:
                        break;
                }
            }

            line = br.readLine();
        }

        // Closing finishes the single zip entry.
        if (nappiOut != null)
        {
            try
            {
                nappiOut.close();
            }
            catch (Exception ignored) {}
        }

        if (isCancelled())
            log("\n Import / Update Cancelled !");
        else
            log("\n Nappi update completed.");

        dispose();
        return null;
    }


    private void addProduct(String line)
    {
        // MC1, MC2, MC3 and ZZZ forms are always dropped; EYO, OPD and OPG skip the surgical
        // check; any other form with 'S' in the surgical column is dropped.
        switch (Nap.FORM.get(line))
        {
            case "MC1":
            case "MC2":
            case "MC3":
            case "ZZZ":     // exclude these formulations
                return;
            case "EYO":
            case "OPD":
            case "OPG":     // these are kept even when marked surgical
                break;
            default:
                // if surgical code == S then ignore the record
                if (line.charAt(Nap.SURGICAL.start) == 'S')
                    return;
        }

        String nappiCode = Nap.CODE.get(line);
        String name = Nap.NAME.get(line);
        String packSize = Nap.PACK.get(line);
        String strength = Nap.STRENGTH.get(line).toLowerCase();
        // extract dose and units from the strength data
        String dosage = extractDosage(strength.replace(',', '.').replace(';', '/'));
        String units = extractUnits(dosage, strength);

        // Runs only for the first product that passes the filter, so progress is measured from
        // there, because the set is filled just below.
        if (nappiSet.isEmpty())
        {   // small adjustment to give more accurate progress bar
            fileSize -= byteCount;
            byteCount = 0;
        }

        // A repeated name and strength is neither saved nor exported, even under a different code.
        if (nappiSet.add(name + strength))  // skip repeated name and strength combinations
        {
            boolean hasChanged = false;

            Product_Nappi prod = CayenneUtils.getObjectForPK(Product_Nappi.class, nappiCode);

            if (prod == null)
            {
                prod = CayenneUtils.newObject(Product_Nappi.class);
                prod.setName(name.toUpperCase());
                prod.setCode(nappiCode);
                if (dosage != null) prod.setDosageQty(dosage);
                if (units != null) prod.setDosageUnits(units);
                hasChanged = true;
            }
            else
            {
                // Names are stored uppercased, so a change of case alone is not counted as a
                // change.
                if (name.compareToIgnoreCase(prod.getName()) != 0)
                {
                    prod.setName(name.toUpperCase());
                    hasChanged = true;
                }
                // A null dosage or unit leaves the stored value as it is.
                if (dosage != null && !dosage.equals(prod.getDosageQty()))
                {
                    prod.setDosageQty(dosage);
                    hasChanged = true;
                }
                if (units != null && !units.equals(prod.getDosageUnits()))
                {
                    prod.setDosageUnits(units);
                    hasChanged = true;
                }
                // An unchanged product gets its stored date written into the line, so the one-year
                // export check uses that date.
                if (!hasChanged)
                    line = setLastUpdate(line, prod.getFdate());    // update the export line
            }

            if (hasChanged)
            {
                try
                {
                    String logText = (prod.isNew() ? "New: " : "Upd: ");
                    logText += nappiCode + "\t" + name + "\t" + packSize;
                    if (dosage != null) logText += "\t" + dosage + (units == null ? "" : ("\t" + units));
                    prod.save();
                    log(logText);
                }
                catch (Exception ex)
                {
                    // A failed save is only logged, and the line is still exported below.
                    log(ex.getMessage());
                }
            }

            writeToFile(line);
        }
    }


    /**
     * Matches each run of characters that are neither digits nor dots.
     */
    private final Pattern dosePattern = Pattern.compile("[^\\d.]+");

    /**
     * Dosage is first numbers in strength: '500mg' > 500
     * @param strength description of strength, can be '5mg/5ml' or '4000 speywood units' etc
     * @return string representation of dosage, e.g. '500' from '500mg' strength
     */
    private String extractDosage(String strength)
    {
        if (strength.isBlank()) return null;
        // A strength with a slash is kept whole, so extractUnits returns "" for it.
        if (strength.contains("/")) return strength; // return the entire strength, e.g. 5mg/5ml
        String[] match = dosePattern.split(strength);   // split off all but the digits
        // Empty when the strength has no digits or dots, e.g. "mg", since split removes trailing
        // empty strings.
        if (match.length == 0) return null;
        return match[0];
    }

    private String extractUnits(String dosage, String strength)
    {
        if (dosage == null) return null;
        int doseLen = dosage.length();
        // Units are the rest of the strength after the dosage, e.g. "500mg" gives "mg" and "4000
        // speywood units" gives " speywood units" with its leading space.
        if (doseLen == strength.length()) return "";
        return strength.substring(doseLen);
    }


    private void hideProduct(String line)
    {
        String nappiCode = Nap.CODE.get(line);
        // Codes missing from the table are neither changed nor exported.
        Product_Nappi prod = CayenneUtils.getObjectForPK(Product_Nappi.class, nappiCode);

        if (prod != null)
        {
            // A product already marked D is not saved or logged again; only its export line gets
            // the stored date.
            if (prod.getFstatus().charAt(0) != 'D')
            {
                prod.setFstatus("D");
                prod.save();
                String stopDate = Nap.STOP.get(line);
                String message = "Discontinued: " + nappiCode + " " + Nap.NAME.get(line) + "\tfrom: " + stopDate + " "
                        + Nap.REASON.get(line);
                log(message);
            }
            else
            {   // just update the export line
                line = setLastUpdate(line, prod.getFdate());
            }

            writeToFile(line);
        }
    }


    /**
     * Keeps everything outside columns 242 to 250 and puts the product's stored date, formatted as
     * yyyyMMdd, in their place.
     */
    private String setLastUpdate(String line, Timestamp fdate)
    {
        String lastProdUpdate = nappiDate.format(fdate.getTime());
        String preDatePart = line.substring(0, Nap.UPDATED.start);
        String postDatePart = line.substring(Nap.UPDATED.end);
        return preDatePart + lastProdUpdate + postDatePart;
    }


    private void writeToFile(String line)
    {
        // The check is strictly after YEAR_AGO, so a line dated exactly one year back is not
        // exported.
        if (nappiOut != null && Nap.UPDATED.get(line).compareTo(YEAR_AGO) > 0)
        {   // export only if updated in last year
            try
            {
                nappiOut.write(line.getBytes());
                nappiOut.write(NEW_LINE);
            }
            catch (IOException ex)
            {   // problem with writing file, just stop writing it
                log("\n Nappi export stopped: " + ex.getMessage());
                try
                {
                    nappiOut.close();
                }
                catch (Exception ignored) {}
                ex.printStackTrace();
                // Nulling the stream makes every later write skip the export while the import goes
                // on.
                nappiOut = null;
            }
        }
    }


    @Override
    protected void failed()
    {
        // Closes any open zip before logging the failure.
        if (nappiOut != null)
            try { nappiOut.close(); } catch (Exception ignored) {}

        log("\n Nappi update failed: " + getException().getMessage());
        getException().printStackTrace();
        dispose();
    }


    /** Call this method to start the task */
    public void start()
    {
        try
        {
            // Runs call on the caller's thread instead of through an executor.
            call();
        }
        catch (Exception ex)
        {
            // Recorded first because failed reads the exception back through getException.
            setException(ex);
            failed();
        }
    }
}
