package renleria.base;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Фрагмент с настройками программы
 */

public class frag_Opt_General extends  PreferenceFragment implements Preference.OnPreferenceClickListener {
	
	/**
	 * Static so the static setPathBook can reach p_path; both are only assigned in onCreate, so
	 * setPathBook must not run before this fragment is created.
	 */
	static Preference p_GD,p_path;

    /** инициализация фрагмента
     *
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.opt_general);
		
		p_GD = findPreference("p_GoogleDrive"); 		// кнопка <Синхронизация с Google Диском>
		// The summary doubles as the on/off state: onPreferenceClick treats any summary containing
		// "gmail.com" as connected.
		p_GD.setSummary(RenleRia.Options.getString("acc_Name_GD",getString(R.string.st_Off))); 	// установка аккаунта
		p_GD.setOnPreferenceClickListener(this); 		// установка обработчика нажатия

		p_path = findPreference("etp_path_book"); 		// кнопка <путь к файлу полётов>
		p_path.setSummary(RenleRia.pathBook);
		p_path.setOnPreferenceClickListener(this);

	}
	
//------------------------------------------- События -------------------------------------------
	@Override
	public void onResume () {
		super.onResume();
		// изменения заголовка
		getActivity().setTitle(getString(R.string.frag_opt_gen_title));
	}

    /** нажатие на кнопку
     *
     * @param preference - ссылка на нажимаемую кнопку
     * @return - всегда false
     */
	public boolean onPreferenceClick(Preference preference) {

        // Если нажата кнопка <Синхронизация с Google Диском>
        if (preference.equals(p_GD)) {
            // если GD отключен - включаем по средстви регистрации аккаунта
            if (!preference.getSummary().toString().contains("gmail.com")) {
                ((Options)getActivity()).setAccount_GoogleDrive();
            // если GD включен - отключаем
            } else {
                preference.setSummary(R.string.st_Off);
                // Storing the st_Off text under the key keeps the next onCreate showing the off
                // label and failing the gmail.com check.
                RenleRia.Options.edit().putString("acc_Name_GD", getString(R.string.st_Off)).apply();
            }

            // если нажата кнопка <путь к файлу с книгой полётоа>
		} else if (preference.equals(p_path)) {
			// запуск фрагмента поиска места сохранения
            frag_Dialog_PickFolder.initFolder(RenleRia.pathBook);
			new frag_Dialog_PickFolder().show(getFragmentManager(),"frag_Dialog_PickFolder");
		}

    // False leaves the click unconsumed, so the framework's own handling for the preference still
    // runs.
    return false;
	}

    /** изменяет настройку пути книги и инициализация отображения новых полётов
     *
     * @param newPath - имя нового файла с книгой полётов
     * @param context - контекст
     */
    static void setPathBook(String newPath,Context context) {

        // проверка что файл имеет расширение xml
        newPath += newPath.endsWith(".xml") ? "" : ".xml";

        // установка имени файла в настройках
        p_path.setSummary(newPath);

        // установка глобальной переменной
        RenleRia.pathBook = newPath;

        // установка значения по умолчанию
        RenleRia.Options.edit().putString(p_path.getKey(),newPath).apply();

        // проверка наличия пути, файла и запуск диалога создания в случае отсутсвия
        RenleRia.checkPath(context);

        // сброс объектов приложения
        RenleRia.sRecs.clear();
        // Cleared so they are rebuilt from the new book; a name without .xml was extended first,
        // e.g. "flights" becomes "flights.xml".
        RenleRia.sPers.clear();
        RenleRia.sChapters.clear();
    }


}
