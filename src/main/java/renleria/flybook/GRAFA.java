/*
 * Holds one cell of a record: header name, type, text value and header colour.
 */
package renleria.flybook;

import android.graphics.Color;

public class GRAFA
{
    public String name = "";
    public String type = "text";
    public String value = "";		//	Значение
    public int color = Color.WHITE;	//	Цвет заголовка
}
