package renleria.base;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import renleria.colorpicker.ColorPickerPreference;

/**
 * Settings screen from opt_uroven: the lp_klass list, an info text, five indicator colours, a
 * defaults button and a font dialog. Colour summaries here keep the alpha digits, unlike
 * frag_Opt_Nalet.
 */
public class frag_Opt_Uroven extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	// Создание объектов настроечных кнопок
	EditTextPreference etp_info;

	ListPreference lp_klass;
	
	/**
	 * Each colour is loaded from Options under its own key, falling back to the picker's current
	 * value, and shown as eight hex digits with alpha.
	 */
	ColorPickerPreference color_Ok, color_al1, color_al2, color_Out, color_2Out;
	
	Preference default_color,font_Group_Uroven;

    /** УРОВЕНЬ: инициализация фрагмента
     *
     * @param savedInstanceState - данные фрагмента
     */
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// присоединение экрана настроечного xml
		addPreferencesFromResource(R.xml.opt_uroven);

		 // -------------------------- Обработка списка класса выравнивания полосы  ---------------------------
		lp_klass = (ListPreference) findPreference("lp_uroven_klass"); 
		try {	// установка значения по умолчанию и вывода в summary надписи класс выравнивания
			// The value is an index into the entries as text; a missing or non-numeric value shows
			// the first entry.
			lp_klass.setSummary(lp_klass.getEntries()[Integer.valueOf(lp_klass.getValue())]); 
		} catch (NumberFormatException nfe) {
			lp_klass.setSummary(lp_klass.getEntries()[0]);
		}
		lp_klass.setOnPreferenceChangeListener(this); 			// событие изменения

		
		// -------------------------- Обработка окна ввода информации  ---------------------------
		etp_info = (EditTextPreference) findPreference("etp_uroven_info"); 
		// Both the field and its summary come from Options, empty when nothing is stored.
		etp_info.setText(RenleRia.Options.getString(etp_info.getKey(), "")); 		// установка значения по умолчанию
		etp_info.setSummary(RenleRia.Options.getString(etp_info.getKey(), "")); 	// установка в summary
		etp_info.setOnPreferenceChangeListener(this); 				// событие изменения

		// ---------------------- настройка цвета индикатора  горизонтального выравнивания  ------------------------------
		color_Ok = (ColorPickerPreference) findPreference("color_Uroven_Ok");
        // установка цвета
        color_Ok.onColorChanged(RenleRia.Options.getInt("color_Uroven_Ok", color_Ok.getValue()));
        // установка заголовка и цвета заголовка
        color_Ok.setSummary("#"+Integer.toHexString(color_Ok.getValue()).toUpperCase());
        // событие изменения
        color_Ok.setOnPreferenceChangeListener(this);

	// ---------------------- настройка цвета индикатора al1  ------------------------------
	color_al1 = (ColorPickerPreference) findPreference("color_Uroven_al1");
        // установка цвета
        color_al1.onColorChanged(RenleRia.Options.getInt("color_Uroven_al1", color_al1.getValue()));
        // установка заголовка и цвета заголовка
        color_al1.setSummary("#"+Integer.toHexString(color_al1.getValue()).toUpperCase());
        // событие изменения
        color_al1.setOnPreferenceChangeListener(this);

	// ---------------------- настройка цвета индикатора al2  ------------------------------
	color_al2 = (ColorPickerPreference) findPreference("color_Uroven_al2");
        // установка цвета
        color_al2.onColorChanged(RenleRia.Options.getInt("color_Uroven_al2", color_al2.getValue()));
        // установка заголовка и цвета заголовка
        color_al2.setSummary("#"+Integer.toHexString(color_al2.getValue()).toUpperCase());
        // событие изменения
        color_al2.setOnPreferenceChangeListener(this);	
	
	// ---------------------- настройка цвета индикатора Out ------------------------------
	color_Out = (ColorPickerPreference) findPreference("color_Uroven_Out");
        // установка цвета
        color_Out.onColorChanged(RenleRia.Options.getInt("color_Uroven_Out", color_Out.getValue()));
        // установка заголовка и цвета заголовка
        color_Out.setSummary("#"+Integer.toHexString(color_Out.getValue()).toUpperCase());
        // событие изменения
        color_Out.setOnPreferenceChangeListener(this);	
        
	// ---------------------- настройка цвета индикатора 2Out  ------------------------------
	color_2Out = (ColorPickerPreference) findPreference("color_Uroven_2Out");
        // установка цвета
        color_2Out.onColorChanged(RenleRia.Options.getInt("color_Uroven_2Out", color_2Out.getValue()));
        // установка заголовка и цвета заголовка
        color_2Out.setSummary("#"+Integer.toHexString(color_2Out.getValue()).toUpperCase());
        // событие изменения
        color_2Out.setOnPreferenceChangeListener(this);	
		
	// 	---------------------------- обработка кнопки установки цветов по умолчанию ---------------
	default_color = findPreference("default_color_Uroven"); // находим кнопку по ключу
	// Only the defaults and font buttons use the click listener; the other preferences use the
	// change listener.
	default_color.setOnPreferenceClickListener(this);
	
	// ---------------------------- обработка кнопки выбора шрифта -----------------
	font_Group_Uroven = findPreference("font_Group_Uroven");
	font_Group_Uroven.setOnPreferenceClickListener(this);	
	}
	
//------------------------------------------- События -------------------------------------------
	@Override
	public void onResume () {
		// The title is reset on every resume, so returning to this screen shows its own title.
		super.onResume();
		// изменения заголовка
		getActivity().setTitle(getString(R.string.frag_opt_uroven_title));
	}
	
    /** УРОВЕНЬ: событие изменения настройки
     *
     * @param preference - ссылка на сработавшую кнопку
     * @param newValue - новое значение кнопки
     */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

        // получение нового значения настройки
		String val = String.valueOf(newValue);

        // установка отображаемой информации
	    preference.setSummary(val);

        // ------------------------------- изменение поля ввода информации  -------------------------------
		if (preference.getClass().getName().contains(".EditTextPreference")){
            // сохраняем в настойках
            ((EditTextPreference)preference).setText(val);

            // ---------------------------  изменение класса выравнивания полосы  ---------------------------
		} else if (preference.getClass().getName().contains(".ListPreference")){
            //сохранение в настройках
            ((ListPreference)preference).setValue(val);

            // установка отображаемого саммари
            int ix = Integer.valueOf(val);
            // Replaces the raw index summary set above with the entry label, e.g. value "1" shows
            // the second entry.
            preference.setSummary(lp_klass.getEntries()[ix]);

            // -----------------  изменение картинки цветной кнопки  -----------------
        } else if (preference.getClass().getName().contains(".ColorPickerPreference")){
	        // установка цвета на кнопке
	        preference.setSummary("#"+Integer.toHexString(Integer.valueOf(val)).toUpperCase());
            // изменение цвета в настройках
			RenleRia.Options.edit().putInt(preference.getKey(), Integer.valueOf(val)).apply();
	    }

		// False keeps the framework from applying the change itself; each branch saved it: setText
		// for the text, setValue for the list, putInt for colours.
		return false;
	}
	
//----------------------------------------------- нажатие на кнопки --------------------------------------------
	public boolean onPreferenceClick( Preference preference) {
	    
		// если нажата кнопка установки цветов по умолчанию
        if (preference.equals(default_color)) {

            // Зелёный
            color_Ok.onColorChanged(Color.parseColor("#8000C000"));
            // The summary is written by hand in the same form as toHexString(...).toUpperCase():
            // parseColor gives 0x8000C000, whose hex is "8000c000".
            color_Ok.setSummary("#8000C000");
            // All defaults use alpha 0x80, about half opacity; each is saved under the picker's
            // key so onCreate reloads it.
            RenleRia.Options.edit().putInt(color_Ok.getKey(), Color.parseColor("#8000C000")).apply();

            // Небесно-синий
            color_al1.onColorChanged(Color.parseColor("#8000C0C0"));
            color_al1.setSummary("#8000C0C0");
            RenleRia.Options.edit().putInt(color_al1.getKey(), Color.parseColor("#8000C0C0")).apply();
        
            // Синий
            color_al2.onColorChanged(Color.parseColor("#800000C0"));
            color_al2.setSummary("#800000C0");
            RenleRia.Options.edit().putInt(color_al2.getKey(), Color.parseColor("#800000C0")).apply();
        
            // Красный
            color_Out.onColorChanged(Color.parseColor("#80C00000"));
            color_Out.setSummary("#80C00000");
            RenleRia.Options.edit().putInt(color_Out.getKey(), Color.parseColor("#80C00000")).apply();
      
            // Пурпурный
            color_2Out.onColorChanged(Color.parseColor("#80C000C0"));
            color_2Out.setSummary("#80C000C0");
            RenleRia.Options.edit().putInt(color_2Out.getKey(), Color.parseColor("#80C000C0")).apply();
            
		} else if (preference.equals(font_Group_Uroven)) {
			// вызов диалога настойки шрифта
			new frag_Dialog_Font_Uroven().show(getFragmentManager(), "frag_Dialog_Font_Uroven");
        }

	// False leaves the click unconsumed so the framework continues its default handling.
	return false;
	}
}
