/*
 * Opens RenleRia the way Book.start does for the book named by the book system property. It then
 * prints the header of every group and the title and data of every child, reading them straight
 * from the flight log's adapter, so no group has to be expanded for the printout. Finally it
 * expands the first group and draws the window's decor view into a bitmap, which it writes as
 * target/screen.png.
 */
package renleria.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens RenleRia as the launcher does, on the book given by -Dbook (else the default
 * path), prints what the flight log shows and saves the window as target/screen.png.
 * mvn -q test -Dtest=RunRenleRia -Dbook=/path/FlyBook.xml
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunRenleRia {

    @Test
    public void run() throws Exception {
        // When -Dbook is absent the property is null and goes to Book.start as is; the path
        // actually used is read back from RenleRia.pathBook.
        RenleRia a = Book.start(System.getProperty("book"));
        System.out.println("Book: " + RenleRia.pathBook);
        System.out.println(a.getTitle());
        ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.elv);
        ExpandableListAdapter list = elv.getExpandableListAdapter();
        for (int g = 0; g < list.getGroupCount(); g++) {
            View header = list.getGroupView(g, true, null, elv);
            System.out.println("== " + ((TextView) header.findViewById(android.R.id.text1)).getText());
            for (int c = 0; c < list.getChildrenCount(g); c++) {
                View row = list.getChildView(g, c, false, null, elv);
                System.out.println("  " + ((TextView) row.findViewById(R.id.tvZag)).getText());
                // Data spanning several lines is re-indented so each continuation line sits under
                // the first one.
                System.out.println("    " + ((TextView) row.findViewById(R.id.tvData)).getText().toString().replace("\n", "\n    "));
            }
        }
        if (list.getGroupCount() > 0) elv.expandGroup(0);
        Book.waitFor(() -> true);
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
