/*
 * Browses folders to choose the path of the book file. initFolder must set the static st_path
 * before the dialog resumes. onResume turns st_path into a folder plus a file name.
 * put_Data_in_Adapter then fills the list with an up row followed by sorted subfolders and .xml
 * files. Row taps move up, move into a folder, or copy a file name into the name field. OK passes
 * folder plus name to frag_Opt_General.setPathBook. The info button toasts where the app can write
 * on newer Android versions.
 */
package renleria.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class frag_Dialog_PickFolder extends DialogFragment {

    /**
     * List rows, each a map with "text" and "image" keys. The adapter keeps this exact list, so it
     * is cleared and refilled in place rather than replaced.
     */
    ArrayList<Map<String, Object>> dataFolder = new ArrayList<Map<String, Object>>();
    ListView lv_Folders;
    SimpleAdapter sa_Folders;
    TextView tv_Path;
    EditText et_File;
    /**
     * Current folder, shared by every instance because it is static. It is set by initFolder,
     * rewritten by onResume and row taps, and read on OK.
     */
    static String st_path;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.frag_dialog_pickfolder, new LinearLayout(getActivity()), false);
        tv_Path = (TextView) v.findViewById(R.id.tv_PickFolder_path);
        et_File = (EditText) v.findViewById(R.id.et_Name_File);
        ImageButton ib_Info = (ImageButton) v.findViewById(R.id.ib_Info);
        ib_Info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String st_f;
                // KITKAT is API 19, where getExternalFilesDirs first exists. The toast lists one
                // app folder per storage volume.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File[] ff = v.getContext().getExternalFilesDirs(null);
                    st_f = "Внимание! Обнаружен android v4.4 или выше!\nЗапись данных возможна на внешний SD, в папки:";
                    for (File f : ff) {
                        st_f = st_f + "\n" + f.getPath();
                    }
                    st_f = st_f + "\nПри удалении программы, эти папки будут тоже удалены!";
                } else st_f = "Обнаружен android версии ниже v4.4.\nЗапись данных возможна на любые SD.";
                Toast.makeText(v.getContext(), st_f, Toast.LENGTH_LONG).show();
            }
        });
        lv_Folders = (ListView) v.findViewById(R.id.lv_PickFolder);
        // "image": 0 = parent folder, 1 = folder, 2 = .xml file
        sa_Folders = new SimpleAdapter(getActivity(), dataFolder, R.layout.item_pickfolder,
                new String[]{"image", "text"},
                new int[]{R.id.iv_item_pickfolder, R.id.tv_item_pickfolder}) {
            @Override
            public void setViewImage(@NonNull ImageView v, int value) {
                // super sets the image from the int value first. The checks below then replace it
                // with the up icon (0), the folder icon (1) or the launcher icon (2).
                super.setViewImage(v, value);
                if (value == 0) v.setImageResource(R.drawable.ic_up_folder);
                if (value == 1) v.setImageResource(R.drawable.ic_folder);
                if (value > 1) v.setImageResource(R.mipmap.ic_launcher);
            }
        };
        lv_Folders.setAdapter(sa_Folders);
        lv_Folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Row 0 is the up row. It is refused when the last separator is at index 0 or
                // absent. For example, "/sdcard" gives 0 and is blocked, while "/sdcard/Download"
                // gives 7 and goes up.
                if (pos < 1 && st_path.lastIndexOf(File.separator) < 1) {
                    Toast.makeText(getActivity(), "Корневой каталог, подняться выше невозможно!", Toast.LENGTH_LONG).show();
                } else {
                    // The image value is stored as an Integer. Going through a string turns the
                    // Object back into an int.
                    int i = Integer.valueOf("" + dataFolder.get(pos).get("image"));
                    if (i == 0)
                        st_path = st_path.substring(0, st_path.lastIndexOf(File.separator));
                    if (i == 1) st_path = st_path + File.separator + dataFolder.get(pos).get("text");
                    // A file row only fills the name field and stays in the same folder. Up and
                    // folder rows reload the list for the new st_path.
                    if (i > 1) {
                        et_File.setText("" + dataFolder.get(pos).get("text"));
                    } else put_Data_in_Adapter();
                }
            }
        });
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle("Выбор папки программы")
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // The result is the folder plus the typed name, for example "/sdcard" and
                        // "FlyBook.xml" giving "/sdcard/FlyBook.xml". The name is not checked
                        // here.
                        frag_Opt_General.setPathBook(st_path + File.separator + et_File.getText().toString(), getActivity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.cancel();
                    }
                })
                .setCancelable(false);
        return adb.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A path that is not an existing directory is treated as a file path. It is split into the
        // parent folder and the name. A directory gets the default name "FlyBook.xml" unless a
        // name was already picked or typed.
        File f = new File(st_path);
        // A stored book path such as "/sdcard/FlyBook.xml" is split into the folder "/sdcard" and
        // the name. A directory keeps any name already in the field.
        if (f.isDirectory()) {
            if (et_File.length() < 1) et_File.setText("FlyBook.xml");
        } else {
            et_File.setText(f.getName());
            st_path = f.getParent();
        }
        put_Data_in_Adapter();
    }

    void put_Data_in_Adapter() {
        dataFolder.clear();
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("text", "...");
        m.put("image", 0);
        dataFolder.add(m);
        ArrayList<String> al = new ArrayList<String>();
        // listFiles returns null when the path is not a readable directory. In that case only the
        // up row is shown.
        File[] files = new File(st_path).listFiles();
        if (files != null)
            for (File f : files)
                if (!f.isFile() || f.getName().endsWith(".xml")) {
                    al.add(f.getName());
                }
        // Natural String order is case-sensitive, so uppercase names sort before lowercase ones.
        // Folders and files are mixed together.
        Collections.sort(al);
        for (String st : al) {
            Map<String, Object> m1 = new HashMap<String, Object>();
            m1.put("text", st);
            // The row type comes from the name suffix alone: names ending in ".xml" get 2, others
            // get 1.
            m1.put("image", (st.endsWith(".xml") ? 2 : 1));
            dataFolder.add(m1);
        }
        // The list was changed in place, so the adapter must be told. The path label then shows
        // the folder just listed.
        sa_Folders.notifyDataSetChanged();
        tv_Path.setText(st_path);
    }

    /**
     * Call before showing so that onResume has a path to start from.
     */
    static void initFolder(String st) {
        st_path = st;
    }
}
