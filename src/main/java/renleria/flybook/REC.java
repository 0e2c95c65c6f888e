/*
 * A record: a calendar set at creation time, plus its cells in column order.
 */
package renleria.flybook;

import java.util.ArrayList;
import java.util.Calendar;

public class REC
{
    public Calendar calendar = Calendar.getInstance();				//	Время записи
    public ArrayList<GRAFA> grafs = new ArrayList<GRAFA>();	//	Данные
}
