package renleria.base;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;

import renleria.colorpicker.ColorPickerPreference;
import renleria.flybook.frag_Nalet;

/**
 * Фрагмент с настройками статистики полётов
 */

public class frag_Opt_Nalet extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * lp_Month_Grafa gets its entries in onResume, not in onCreate, so they follow the currently
	 * loaded records.
	 */
	ListPreference lp_Time, lp_Month_Grafa;

	ColorPickerPreference color_Zag_text;

	Preference default_color,font_Group_Nalet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.opt_nalet);

		// --------------------  настройка списка lp_Time  --------------------
		lp_Time = (ListPreference) findPreference("lp_Time");
		try {
			// The stored value is an index into the entries as text; a missing or non-numeric
			// value falls back to the first entry.
			lp_Time.setSummary(lp_Time.getEntries()[Integer.valueOf(lp_Time.getValue())]);
		} catch (NumberFormatException e) {
			lp_Time.setSummary(lp_Time.getEntries()[0]);
		}
		lp_Time.setOnPreferenceChangeListener(this);


	// -------------------- настройка графы для подсчёта времени для дальнейшей агрегации --------------------
	lp_Month_Grafa = (ListPreference) findPreference("lp_Month_Grafa");
	// событие изменения
	lp_Month_Grafa.setOnPreferenceChangeListener(this);

	// ----------------------- настройка цвета заголовка полётиков --------------------------------
	color_Zag_text = (ColorPickerPreference) findPreference("color_Nalet_Zag_text");
        // установка цвета
        color_Zag_text.onColorChanged(RenleRia.Options.getInt("color_Nalet_Zag_text", color_Zag_text.getValue()));
        // установка заголовка и цвета заголовка
        color_Zag_text.setSummary("#"+Integer.toHexString(color_Zag_text.getValue()).substring(2).toUpperCase());
        // событие изменения
        color_Zag_text.setOnPreferenceChangeListener(this);

	// ---------------------------- обработка кнопки установки цветов по умолчанию ---------------
	default_color = findPreference("default_color_Nalet"); 		
	default_color.setOnPreferenceClickListener(this);

	// ---------------------------- обработка кнопки выбора шрифта заголовков полётов -----------------
	font_Group_Nalet = findPreference("font_Group_Nalet");
	font_Group_Nalet.setOnPreferenceClickListener(this);
	}


    /** заполнение списка граф и установка заголовка
     *
     */
    @Override
    public void onResume () {
	super.onResume();

    // создание списка листов для фильтра
	ArrayList<String> al_grafs = new ArrayList<>();

	// добавляем пункт <не требуется>
    al_grafs.add(getString(R.string.st_NeTreb));

	// присоединяем существующие графы к первому листу
	if (RenleRia.sRecs.size()>0) for (int i=0;i<RenleRia.sRecs.get(0).grafs.size();i++) {
	    // Only columns of the first record whose type does not contain "text" are offered, each
	    // labelled "name (type)"; with no records only the st_NeTreb item remains.
	    if (!RenleRia.sRecs.get(0).grafs.get(i).type.contains("text")) al_grafs.add(RenleRia.sRecs.get(0).grafs.get(i).name + " ("+RenleRia.sRecs.get(0).grafs.get(i).type+')');
	}

	// добавляем графы в фильтр
	lp_Month_Grafa.setEntries(al_grafs.toArray(new String[al_grafs.size()]));
	// Values equal the labels, so this list stores and shows the label itself, unlike lp_Time,
	// which stores an index.
	lp_Month_Grafa.setEntryValues(al_grafs.toArray(new String[al_grafs.size()]));
	lp_Month_Grafa.setSummary(lp_Month_Grafa.getValue());

	// изменения заголовка
	getActivity().setTitle(getString(R.string.frag_opt_nalet_title));
    }

//--------------------------------------------------------------- События --------------------------------------------------------------------
     /** событие изменения настройки
     *
     * @param preference - ссылка на сработавшую кнопку
     * @param newValue - новое значение кнопки
      */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // получение нового значения настройки
        String val = String.valueOf(newValue);

        // -----------------  изменение картинки цветной кнопки  -----------------
        if (preference.getClass().getName().contains(".ColorPickerPreference")) {
            // установка саммари цвета
            int color = Integer.valueOf(val);
            // Drops the two alpha digits: 0xFFFFFF00 gives "ffffff00" and is shown as #FFFF00, the
            // same form the defaults button writes.
            preference.setSummary("#"+Integer.toHexString(color).substring(2).toUpperCase());

            // изменение цвета в настройках
            RenleRia.Options.edit().putInt(preference.getKey(), color).apply();

            // ---------------------------  изменение списков  ---------------------------
        } else if (preference.getClass().getName().contains(".ListPreference")) {
            //сохранение в настройках
            ((ListPreference)preference).setValue(val);

            // установка отображаемого саммари
            if (preference.getKey().contains("lp_Month_Grafa")) {
                // Changing the column invalidates the monthly totals, so they are cleared to be
                // recomputed.
                preference.setSummary(val);
				// очистка данных месяца для их пересоздания
                frag_Nalet.monthsData.clear();
            } else {
                // Only lp_Time and lp_Month_Grafa are lists registered here, so this branch is
                // lp_Time and the value is its index.
                preference.setSummary(lp_Time.getEntries()[Integer.valueOf(val)]);
            }
        }
        // False tells the framework not to apply the change itself; the branches above already
        // saved it with setValue or putInt.
        return false;
    }


//----------------------------------------------- нажатие на кнопки --------------------------------------------
		
	public boolean onPreferenceClick( Preference preference) {

		// если нажата кнопка установки цветов по умолчанию
        if (preference.equals(default_color)){
	    	// установка кнопки
            color_Zag_text.onColorChanged(Color.YELLOW);
            // установка текст на кнопке и её цвет
            color_Zag_text.setSummary("#FFFF00");
            // сохранение в настройках
            RenleRia.Options.edit().putInt(color_Zag_text.getKey(), Color.YELLOW).apply();
        } else if (preference.equals(font_Group_Nalet)) {
        	// вызов диалога настойки шрифта строк категорий полётов
			new frag_Dialog_Font_FlyBook().show(getFragmentManager(), "frag_Dialog_Font_FlyBook");
	    }
	    
		return false;
	}
}
