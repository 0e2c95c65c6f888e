/*
 * Holds one break record, with its name, comment, "¤"-joined PodPer names, numeric settings, color
 * and switch flag.
 */
package renleria.uroven;

import android.graphics.Color;

import java.util.Calendar;

public class PER {		// класс период
	public Calendar calendar= Calendar.getInstance();
	public String Name="";
	public String Comm="";
	public String PodPer="";
	public double i1=6, i2=6, i3=6;
	public int z_Color=Color.WHITE;	// цвет z в перерыва
	public int a1=30, a2=15;
	public boolean Check2Per=true;

	public PER(){}		
}
