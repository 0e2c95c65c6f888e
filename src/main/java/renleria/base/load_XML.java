/*
 * Reads the book at RenleRia.pathBook as a DOM document on a loader thread and copies it into
 * shared state. The level and info texts go into Options, the flight records into RenleRia.sRecs,
 * and the periodic items into RenleRia.sChapters and RenleRia.sPers. The first rec element fixes
 * each column's name, type and color, and later records copy these by position. A failure to open
 * or parse the file returns before any shared state is touched; after that, missing texts, dates
 * and colors get defaults.
 */
package renleria.base;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import renleria.flybook.GRAFA;
import renleria.flybook.REC;
import renleria.uroven.PER;

/**
 * Parses the current book into the shared RenleRia lists and options. Returns "Ok" on success, or
 * "Error!" if the file cannot be parsed.
 */
public class load_XML extends AsyncTaskLoader<String> {

    public load_XML(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground() {
        Document doc = null;
        ArrayList<REC> recs;

        NodeList nList;
        recs = new ArrayList<>();

        // Only a pass that reaches the end replaces this with Ok.
        String s = "Error!";
        try {
            // File and parse errors alike end the load here, before any shared list or option
            // changes.
            doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(new File(RenleRia.pathBook));
        } catch (Exception e) {
            return s;
        }

        // получить класс "уровень"
        nList = doc.getElementsByTagName("pilot_klass");
        // With no pilot_klass element, or an empty one, the level defaults to 0, which addItem in
        // the list fragment turns into the first period i1.
        String st = "0";
        try {
            st = nList.item(0).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }

        // если в памяти не такой как в файле то пишем такой как в файле
        if (!RenleRia.Options.getString("lp_uroven_klass", "").equals(st)) {
            RenleRia.Options.edit()
                    .putString("lp_uroven_klass", st)
                    .apply();
        }
        // получить инфо "уровень"
        nList = doc.getElementsByTagName("pilot_info");
        // Missing info becomes an empty string and is stored the same way as the level.
        String st2 = "";
        try {
            st2 = nList.item(0).getFirstChild().getNodeValue().trim();
        } catch (Exception e) {
        }
        // если в памяти не такой как в файле то пишем такой как в файле
        if (!RenleRia.Options.getString("etp_uroven_info", "").equals(st2)) {
            RenleRia.Options.edit()
                    .putString("etp_uroven_info", st2)
                    .apply();
        }

        // получение налета
        nList = doc.getElementsByTagName("rec");
        // Record dates and item dates share this day.month.year format.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.y", Locale.getDefault());
        NodeList sList;
        for (int i = 0; i < nList.getLength(); i++) {
            REC rec = new REC();
            try {
                rec.calendar.setTime(df.parse(nList.item(i).getAttributes().getNamedItem("date").getNodeValue()));
            } catch (Exception e) {
                // With no valid date, the record is dated at the moment of loading, as a period is
                // below, so every record keeps a date to sort, show and save.
                rec.calendar = Calendar.getInstance();
            }

            // Only element children become columns; text and whitespace nodes between them are
            // skipped.
            sList = nList.item(i).getChildNodes();
            int n = 0;
            for (int j = 0; j < sList.getLength(); j++) {
                if (sList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    GRAFA grafa = new GRAFA();

                    // Column metadata comes only from the first record, with the defaults Текст,
                    // text and white. Later records take name, type and color from the first
                    // record's column at the same position n, so no later record may have more
                    // element children than the first.
                    if (i < 1) {
                        try {
                            grafa.name = sList.item(j).getAttributes().getNamedItem("name").getNodeValue();
                        } catch (Exception e) {
                            grafa.name = "Текст";
                        }
                        try {
                            grafa.type = sList.item(j).getAttributes().getNamedItem("type").getNodeValue();
                        } catch (Exception e) {
                            grafa.type = "text";
                        }

                        try {
                            grafa.color = getColor(sList.item(j).getAttributes().getNamedItem("color").getNodeValue());
                        } catch (Exception e) {
                            grafa.color = Color.WHITE;
                        }
                    } else {
                        grafa.name = recs.get(0).grafs.get(n).name;
                        grafa.type = recs.get(0).grafs.get(n).type;
                        grafa.color = recs.get(0).grafs.get(n++).color;
                    }
                    try {
                        // An empty element has no first child, so its value falls back to an empty
                        // string.
                        grafa.value = sList.item(j).getFirstChild().getNodeValue().trim();
                    } catch (Exception e) {
                        grafa.value = "";
                    }
                    rec.grafs.add(grafa);
                }
            }
            recs.add(rec);
        }
        // сортировать
        Collections.sort(recs, new Comparator<REC>() {
            @Override
            public int compare(REC rec, REC rec2) {
                int iRet = 0;
                if (rec.calendar != null && rec2.calendar != null)
                    iRet = rec2.calendar.compareTo(rec.calendar);
                return iRet;
            }
        });

        // копировать для окна просмотра
        RenleRia.sRecs = new ArrayList<>(recs);


        // получение данных для уровня КЛГП
        nList = doc.getElementsByTagName("chapter");

        // Both lists are cleared and refilled in step, so index i of sChapters names the chapter
        // whose items are in sPers.get(i).
        RenleRia.sChapters.clear();
        RenleRia.sPers.clear();
        for (int i = 0; i < nList.getLength(); i++) {

            // A chapter element must have a name attribute; without one, this throws out of the
            // loader after the lists were cleared.
            RenleRia.sChapters.add(nList.item(i).getAttributes().getNamedItem("name").getNodeValue());
            ArrayList<PER> pers = new ArrayList<>();
            sList = nList.item(i).getChildNodes();
            for (int j = 0; j < sList.getLength(); j++) {
                if (sList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    PER per = new PER();

                    try {
                        per.Name = sList.item(j).getAttributes().getNamedItem("name").getNodeValue();
                    } catch (Exception e) {
                        per.Name = "";
                    }
                    NodeList tList = sList.item(j).getChildNodes();

                    for (int k = 0; k < tList.getLength(); k++) {
                        if (tList.item(k).getNodeType() == Node.ELEMENT_NODE) {

                            // Child names are matched by prefix, and each test runs independently,
                            // so date1 counts as date and comment counts as com.
                            if (tList.item(k).getNodeName().startsWith("date")) {
                                try {
                                    per.calendar.setTime(df.parse(tList.item(k).getFirstChild().getNodeValue().trim()));
                                } catch (Exception e) {
                                    per.calendar = Calendar.getInstance();
                                }
                            }
                            if (tList.item(k).getNodeName().startsWith("com")) {
                                try {
                                    per.Comm = tList.item(k).getFirstChild().getNodeValue().trim();
                                } catch (Exception e) {
                                    per.Comm = "";
                                }
                            }
                            if (tList.item(k).getNodeName().startsWith("pod_per")) {
                                try {
                                    per.PodPer = tList.item(k).getFirstChild().getNodeValue().trim();
                                } catch (Exception e) {
                                    per.PodPer = "";
                                }
                            }
                            // Unlike the text fields, the number, color and per2 values have no
                            // fallback: each element must hold text. i1 to i3 must parse as
                            // doubles, and a1 and a2 as integers.
                            if (tList.item(k).getNodeName().startsWith("i1"))
                                per.i1 = Double.valueOf(tList.item(k).getFirstChild().getNodeValue());
                            if (tList.item(k).getNodeName().startsWith("i2"))
                                per.i2 = Double.valueOf(tList.item(k).getFirstChild().getNodeValue());
                            if (tList.item(k).getNodeName().startsWith("i3"))
                                per.i3 = Double.valueOf(tList.item(k).getFirstChild().getNodeValue());
                            if (tList.item(k).getNodeName().startsWith("a1"))
                                per.a1 = Integer.valueOf(tList.item(k).getFirstChild().getNodeValue());

                            if (tList.item(k).getNodeName().startsWith("a2"))
                                per.a2 = Integer.valueOf(tList.item(k).getFirstChild().getNodeValue());

                            if (tList.item(k).getNodeName().startsWith("color"))
                                per.z_Color = getColor(tList.item(k).getFirstChild().getNodeValue());
                            // Boolean.valueOf gives true only for true in any letter case; any
                            // other text turns the doubled check off.
                            if (tList.item(k).getNodeName().startsWith("per2"))
                                per.Check2Per = Boolean.valueOf(tList.item(k).getFirstChild().getNodeValue());
                        }
                    }
                    pers.add(per);
                }
            }
            // Each chapter's items go into a fresh list.
            RenleRia.sPers.add(new ArrayList<>(pers));
        }
        s = "Ok";
        return s;
    }


    /**
     * Accepts r,g,b, a,r,g,b, or any string Color.parseColor understands, such as #RRGGBB. For
     * example, 255,0,0 gives opaque red and 128,0,0,255 gives half-transparent blue. Two parts, or
     * any parse error, leave white, and parts after the fourth are ignored.
     */
    private int getColor(String sCol) {
        int iRet = Color.WHITE;
        // определить цвет для записи
        try {
            if (sCol.contains(",")) {
                String[] stSplit = sCol.split(",");
                if (stSplit.length == 3) {
                    iRet = Color.rgb(Integer.parseInt(stSplit[0])
                            , Integer.parseInt(stSplit[1])
                            , Integer.parseInt(stSplit[2]));
                } else if (stSplit.length > 3) {
                    iRet = Color.argb(Integer.parseInt(stSplit[0])
                            , Integer.parseInt(stSplit[1])
                            , Integer.parseInt(stSplit[2])
                            , Integer.parseInt(stSplit[3]));
                }
            } else {
                iRet = Color.parseColor(sCol);
            }
        } catch (Exception e) {
            // неверный формат цвета - остается белый
        }
        return iRet;
    }
}
