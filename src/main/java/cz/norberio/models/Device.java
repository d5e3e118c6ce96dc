package cz.norberio.models;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Device
{

	/**
	 * Konstanty vyuzivane pri parsovani JSONObjectu
	 */
	private static final String[] DEFAULT_UNITS = {"°C", "%", "hPa"};
	/**
	 * Entries are matched by index with JSON_KEYS_UNITS and DEFAULT_UNITS, so all three arrays
	 * must stay the same length and order.
	 */
	public static final String[] JSON_KEYS_VALUES = {"teplota", "vlhkost", "tlak"};
	public static final String[] JSON_KEYS_UNITS = {"teplota_jednotka", "vlhkost_jednotka", "tlak_jednotka"};
	private static final String JSON_KEY_TITLE = "nadpis";
	private static final String JSON_KEY_LOCATION = "umisteni";
	private static final String JSON_KEY_TOKEN = "token";
	private static final String JSON_KEY_DOMAIN = "domena";
	private static final String JSON_KEY_TIMESTAMP = "cas";

	/**
	 * Kazde zarizeni pri uspesnem stazeni informaci z internetu vraci hodnoty (teplota, vlhkost, tlak), ktere zarizeni
	 * zrovna meri a jednotky techto hodnot (vlhkost v %, teplota ve °,...). Hodnoty a jednotky jsou na sobe zavisle. Je
	 * tedy potreba v Device objektu ukladat i jednotky.
	 */
	private final List<Double> values = new ArrayList<>();
	/**
	 * Always the same size as values, and index i of one belongs to index i of the other, because
	 * both are added together in fromJsonObject.
	 */
	private final List<String> units = new ArrayList<>();

	/**
	 * Kazde zarizeni ma identifikator, diky kteremu je mozne se pripojit k jeho "strance", kde je k dispozici
	 * JSON, ktery obsahuje jeho zobrazitelne jmeno, lokaci a samotne aktualni merene hodnoty.
	 */
	private DeviceIdentifier id;
	private String title;
	private String location;
	private URL deviceDetailUrl;
	private Date timestamp;

	/**
	 * Instances come only from fromJsonObject, so a Device always has values, units, title,
	 * location, timestamp and detail URL set, but id stays null until setId.
	 */
	private Device()
	{
	}

	/**
	 * Z JSONObjektu vytvori Device objekt. Jednotky jsou brany z JSONu, ovsem pokud chybi, pouziji se defaultni
	 * jednotky. Z JSONObjektu se 'vytahnou' klice pro navstivovani 'detailu' daneho Device ("to jest https://" +
	 * domena + "?token=" + token). Pokud cokoliv z tohoto (krome jednotek) neni na vstupu, vraci se null.
	 *
	 * @param object JSONObject z ktereho se vytahnou vsechny nutne bity
	 *
	 * @return nove vytvoreny Device bez id / null
	 */
	@Nullable
	public static Device fromJsonObject(JSONObject object)
	{
		Device newDevice = new Device();
		try
		{
			// A missing or null measurement is skipped, so values can hold 0 to 3 entries and a
			// given index does not always mean the same quantity.
			for (int i = 0; i < JSON_KEYS_VALUES.length; i++)
			{
				String jsonKeyValue = JSON_KEYS_VALUES[i];
				String jsonKeyUnit = JSON_KEYS_UNITS[i];
				if (!object.isNull(jsonKeyValue))
				{
					newDevice.values.add(object.getDouble(jsonKeyValue));
					// The unit is added only together with its value, which keeps both lists
					// aligned.
					if (!object.isNull(jsonKeyUnit)) newDevice.units.add(object.getString(jsonKeyUnit));
					else newDevice.units.add(DEFAULT_UNITS[i]);
				}
			}

			newDevice.title = object.getString(JSON_KEY_TITLE);
			newDevice.location = object.getString(JSON_KEY_LOCATION);
			// A new formatter is made on each call because SimpleDateFormat is not thread safe.
			// The time carries no zone and is read in the device's default time zone.
			newDevice.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
					.parse(object.getString(JSON_KEY_TIMESTAMP));

			newDevice.deviceDetailUrl = new URL(new Uri.Builder()
					.scheme("https")
					.authority(object.getString(JSON_KEY_DOMAIN))
					.appendQueryParameter(JSON_KEY_TOKEN, object.getString(JSON_KEY_TOKEN))
					.toString());

			return newDevice;
		}
		catch (JSONException | ParseException | MalformedURLException e)
		{
			// Any missing required key, a malformed time or a bad URL yields null, so callers must
			// handle null.
			return null;
		}
	}

	public URL getDeviceDetailUrl()
	{
		return deviceDetailUrl;
	}

	public DeviceIdentifier getId()
	{
		return id;
	}

	public String getLocation()
	{
		return location;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Returns the internal list itself, so changes by the caller alter this Device.
	 */
	public List<String> getUnits()
	{
		return units;
	}

	public List<Double> getValues()
	{
		return values;
	}

	public void setId(DeviceIdentifier id)
	{
		this.id = id;
	}
}
