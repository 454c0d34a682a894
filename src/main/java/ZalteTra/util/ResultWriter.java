/*
 * Writes results as CSV rows and PNG images into directories looked up from Parameters by Key.
 * csvHeader truncates the target file and writes the header, and each csvWrite call then appends
 * one row, so a fresh file needs the header call first. The overloads without a key or file name
 * write to RICORDI_CSV under OUTPUT_A. IO errors are printed and logged to ImageJ rather than
 * thrown.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ResultWriter {

    private static File getFile(Key key, String filename) {
        String out = Parameters.getPath(key);
        return Paths.get(out, filename).toFile();
    }
    private static File getFile() {
        return getFile(Key.OUTPUT_A, StrDefs.RICORDI_CSV);
    }

    public static void csvHeader(List<String> header) {
        csvHeader(header, Key.OUTPUT_A, StrDefs.RICORDI_CSV);
    }
    public static void csvHeader(List<String> header, Key key, String filename) {
        // The false flag opens the file in overwrite mode, so any rows written earlier are
        // discarded.
        try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(key, filename), false), CsvPreference.STANDARD_PREFERENCE)) {
            writer.writeHeader(header.toArray(new String[header.size()]));
        } catch (IOException e) {
            e.printStackTrace();
            IJ.log(e.getMessage());
        }
    }

    public static void csvWrite(CellProcessor[] processors, List<Object> data, Key key, String filename){
        // The true flag appends, and each call opens and closes the file for a single row.
        try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(key, filename), true), CsvPreference.STANDARD_PREFERENCE)) {
            writer.write(data, processors);
        } catch (IOException e) {
            e.printStackTrace();
            IJ.log(e.getMessage());
        }
    }
    public static void csvWrite(CellProcessor[] processors, List<Object> data){
        csvWrite(processors, data, Key.OUTPUT_A, StrDefs.RICORDI_CSV);
    }

    public static void saveImage(ImagePlus image, Key key) {
        String dir    = Parameters.getPath(key);
        String suffix = Parameters.getPattern(key);
        FileSaver saver = new FileSaver(image);
        // The title comes first, then the key's pattern: title "cell1" with pattern "_mask" gives
        // cell1_mask.png.
        Path path = Paths.get(dir, image.getTitle() + suffix + ".png");
        saver.saveAsPng(path.toString());
    }

}
