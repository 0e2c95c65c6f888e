/*
 * Builds an XML snapshot of the app's shared static data in memory, writes it over pilotFile and
 * returns a status message for the loader's caller. The data comes from RenleRia: two option
 * strings, every record in sRecs and every checklist item in sPers, grouped under the names in
 * sChapters. Line breaks and tabs go straight into the StringWriter between serializer calls, so
 * each raw write comes after a serializer flush. The static pilotFile has to be set before the
 * loader runs.
 */
package renleria.base;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Color;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class save_XML extends AsyncTaskLoader<String>
{

    /**
     * Used only to look up the app version for the creator attribute.
     */
    Context ctx;
    /**
     * Output target shared by all instances. Its name also goes into the success message.
     */
    static File pilotFile;

    public save_XML(Context context)
    {
        super(context);
        ctx = context;
    }

    @Override
    public String loadInBackground()
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Day and month have two digits and "y" gives the full year, so dates come out as
        // dd.MM.yyyy.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.y", Locale.getDefault());
        // The failure message stays in s and is returned from the catch. It is replaced only after
        // the file has been written.
        String s = "Ошибка при сохранении!";

        try
        {
            serializer.setOutput(writer);

            //	Start Document
            serializer.startDocument("UTF-8", true);
            // flush pushes pending serializer output into writer, so the raw line break written
            // next comes after the XML declaration.
            serializer.flush();

            writer.write("\r\n");
            //	Запись Data

            serializer.startTag("", "data");
            serializer.attribute("", "creator", "RenleRia" + RenleRia.getVersion(ctx) + ", http://flybook.example/renleria.htm");
            // Flushing after attribute closes the start tag with ">", so the indentation written
            // next lands outside the tag.
            serializer.flush();

            // Inside data the depth is 1, giving one tab before each child element.
            writer.write("\r\n" + getTab(serializer.getDepth()));
            serializer.startTag("", "pilot_klass");
            serializer.text(RenleRia.Options.getString("lp_uroven_klass", "0"));
            serializer.flush();
            serializer.endTag("", "pilot_klass");
            serializer.flush();

            writer.write("\r\n" + getTab(serializer.getDepth()));
            serializer.startTag("", "pilot_info");
            serializer.text(RenleRia.Options.getString("etp_uroven_info", ""));
            serializer.flush();
            serializer.endTag("", "pilot_info");
            serializer.flush();

            //	Запись записей

            for ( int i = 0; i < RenleRia.sRecs.size(); i++ )
            {
                // Each rec starts on its own line at depth 1.
                writer.write("\r\n" + getTab(serializer.getDepth()));

                serializer.startTag("", "rec");
                serializer.attribute("", "date", df.format(RenleRia.sRecs.get(i).calendar.getTime()));
                serializer.flush();

                // A g element follows the previous one with no line break, so all cells of a
                // record sit between rec's start tag and its final line break.
                for ( int j = 0; j < RenleRia.sRecs.get(i).grafs.size(); j++ )
                {
                    serializer.startTag("", "g");
                    // Column header attributes (name, type, colour) are written only for record 0.
                    // Later records carry values alone, and frag_Add_Rec.setRec also reads column
                    // definitions from record 0.
                    if ( i < 1 )
                    {
                        serializer.attribute("", "name", RenleRia.sRecs.get(i).grafs.get(j).name);
                        // The type attribute is skipped for any type containing "text", which
                        // includes GRAFA's default.
                        if ( !RenleRia.sRecs.get(i).grafs.get(j).type.contains("text") )
                            serializer.attribute("", "type", RenleRia.sRecs.get(i).grafs.get(j).type);
                        // Colour is omitted when it is WHITE, the GRAFA default. The alpha byte of
                        // the eight hex digits is cut off: 0xFFFF0000 gives "FFFF0000", then
                        // "#FF0000".
                        if ( RenleRia.sRecs.get(i).grafs.get(j).color != Color.WHITE )
                            serializer.attribute("", "color", "#" + String.format("%08X", RenleRia.sRecs.get(i).grafs.get(j).color).substring(2));
                    }

                    serializer.text(RenleRia.sRecs.get(i).grafs.get(j).value);
                    // Inside g the depth is 3, so depth - 1 puts the closing tag two tabs in,
                    // level with the rec children.
                    writer.write("\r\n" + getTab(serializer.getDepth() - 1));
                    serializer.endTag("", "g");
                    serializer.flush();
                }
                // After the last g closes the depth is 2, so the rec closing tag gets one tab.
                writer.write("\r\n" + getTab(serializer.getDepth() - 1));
                serializer.endTag("", "rec");
                serializer.flush();
            }

            //		Запись Контрольных списков полетов 		//

            for ( int i = 0; i < RenleRia.sPers.size(); i++ )
            {
                writer.write("\r\n" + getTab(serializer.getDepth()));
                serializer.startTag("", "chapter");
                serializer.attribute("", "name", RenleRia.sChapters.get(i));
                serializer.flush();

                for ( int j = 0; j < RenleRia.sPers.get(i).size(); j++ )
                {
                    // Each per and each of its fields starts on its own line at the current depth.
                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "per");
                    serializer.attribute("", "name", RenleRia.sPers.get(i).get(j).Name);
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "date");
                    serializer.text(df.format(RenleRia.sPers.get(i).get(j).calendar.getTime()));
                    serializer.endTag("", "date");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "com");
                    serializer.text(RenleRia.sPers.get(i).get(j).Comm);
                    serializer.endTag("", "com");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "i1");
                    // Concatenating with "" turns the number into its decimal text.
                    serializer.text("" + RenleRia.sPers.get(i).get(j).i1);
                    serializer.endTag("", "i1");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "i2");
                    serializer.text("" + RenleRia.sPers.get(i).get(j).i2);
                    serializer.endTag("", "i2");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "i3");
                    serializer.text("" + RenleRia.sPers.get(i).get(j).i3);
                    serializer.endTag("", "i3");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "pod_per");
                    serializer.text(RenleRia.sPers.get(i).get(j).PodPer);
                    serializer.endTag("", "pod_per");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "color");
                    // Unlike a record cell's colour, this one is always written, with the alpha
                    // byte cut off the same way.
                    serializer.text("#" + String.format("%08X", RenleRia.sPers.get(i).get(j).z_Color).substring(2));
                    serializer.endTag("", "color");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "per2");
                    // Written as "true" or "false".
                    serializer.text(Boolean.toString(RenleRia.sPers.get(i).get(j).Check2Per));
                    serializer.endTag("", "per2");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "a1");
                    serializer.text("" + RenleRia.sPers.get(i).get(j).a1);
                    serializer.endTag("", "a1");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth()));
                    serializer.startTag("", "a2");
                    serializer.text("" + RenleRia.sPers.get(i).get(j).a2);
                    serializer.endTag("", "a2");
                    serializer.flush();

                    writer.write("\r\n" + getTab(serializer.getDepth() - 1));
                    serializer.endTag("", "per");
                    serializer.flush();
                }
                writer.write("\r\n" + getTab(serializer.getDepth() - 1));
                serializer.endTag("", "chapter");
                serializer.flush();
            }

            // Closing data uses depth - 1, which puts it at column 0.
            writer.write("\r\n" + getTab(serializer.getDepth() - 1));
            serializer.endTag("", "data");

            // endDocument closes any open tags and flushes the rest into writer before the text is
            // taken.
            serializer.endDocument();

            // Overwrites the file completely. Android's default charset is UTF-8, matching the
            // encoding declared in startDocument. The file is closed on a failed write too.
            try ( BufferedWriter bw = new BufferedWriter(new FileWriter(pilotFile)) )
            {
                // The whole document is written in one call from the finished string.
                bw.write(writer.toString());
            }
        }
        catch ( Exception ex )
        {
            // Any exception ends up here, including a serializer error, a file error or an unset
            // pilotFile, and the failure message is returned.
            return s;
        }
        s = "Save: " + pilotFile.getName() + " - Успешно!";
        return s;
    }

    /**
     * Returns one tab per depth level. A depth of 0 or below gives an empty string.
     */
    private String getTab(int depth)
    {
        StringBuilder b = new StringBuilder();

        for ( int i = 0; i < depth; i++ )
            b.append("\t");
        return b.toString();
    }
}
