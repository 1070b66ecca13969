/*
 * Stores equalizer presets of five bands each (frequency, gain and Q) in SQLite, grouped by a
 * model key and mapped to and from EqBank objects. Every public method that takes a model first
 * passes it through modelKey, so one model can keep a second, separate preset set when the MMCX
 * preference is on. Reading presets for a key with no factory rows (removable=0) first seeds two
 * presets from EqualizerPresets. It then records the first one's id in SharedPreferences as the
 * selected preset. Premium columns tag presets with a premium id, writer, description and a
 * modified flag; open() must run first.
 */
package com.gt.android.BTServiceS8;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import audio.eq.parametric.model.bank.EqBank;

public class PresetDatabase {
    /**
     * Fresh installs get the full version-2 schema in onCreate, and version-1 files reach the same
     * columns through onUpgrade. Column names such as frequncy1 must be spelled exactly like this
     * in every query and ContentValues key.
     */
    public static class PresetDbHelper extends SQLiteOpenHelper {
        public PresetDbHelper(Context context, String name, CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table preset ("
                    +"_id integer primary key autoincrement,"
                    +"name text, "
                    +"model text, "
                    +"type integer, "
                    +"removable integer, "
                    +"frequncy1 integer, "
                    +"gain1 integer, "
                    +"q1 integer, "
                    +"frequncy2 integer, "
                    +"gain2 integer, "
                    +"q2 integer, "
                    +"frequncy3 integer, "
                    +"gain3 integer, "
                    +"q3 integer, "
                    +"frequncy4 integer, "
                    +"gain4 integer, "
                    +"q4 integer, "
                    +"frequncy5 integer, "
                    +"gain5 integer, "
                    +"q5 integer, "
                    +"reg_date datetime DEFAULT CURRENT_TIMESTAMP, "
                    +"last_update datetime DEFAULT CURRENT_TIMESTAMP, "
                    +"last_selected datetime DEFAULT CURRENT_TIMESTAMP, "
                    +"premium_id integer DEFAULT 0, "
                    +"premium_modified integer DEFAULT 0, "
                    +"premium_writer text, "
                    +"premium_description text, "
                    +"premium_reg_date datetime DEFAULT CURRENT_TIMESTAMP"
                    +");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from version 1 is handled. The five ALTERs run in one transaction, so
            // either all premium columns are added or none; existing rows get premium_id and
            // premium_modified of 0 from the defaults.
            if (oldVersion < 2) {
                try {
                    db.beginTransaction();

                    db.execSQL("ALTER TABLE preset ADD COLUMN premium_id integer DEFAULT 0");
                    db.execSQL("ALTER TABLE preset ADD COLUMN premium_modified integer DEFAULT 0");
                    db.execSQL("ALTER TABLE preset ADD COLUMN premium_writer text");
                    db.execSQL("ALTER TABLE preset ADD COLUMN premium_description text");
                    db.execSQL("ALTER TABLE preset ADD COLUMN premium_reg_date datetime DEFAULT '2000-01-01 00:00:00'");

                    db.setTransactionSuccessful();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    private SQLiteDatabase database;
    private final Context context;

    private PresetDbHelper dbHelper;
    /**
     * Holds the MMCX switch read by modelKey and the per-model "preference_usereq_selected_" ids
     * written after seeding.
     */
    private SharedPreferences prefs;

    public PresetDatabase(Context _context) {
        context = _context;
        // Version 2, so opening a version-1 file runs onUpgrade.
        dbHelper = new PresetDbHelper(context, "preset.db", null, 2);
        prefs = context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
    }

    public PresetDatabase open() {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        database.close();
    }

    /**
     * Returns every preset of the keyed model, ordered by type, then removable, then reg_date, so
     * type 0 rows and older rows come first. A model with no factory rows is seeded first, so the
     * list is empty only if EqualizerPresets gives nothing for it or reading fails.
     */
    public List<EqBank> getPresets(String model) {
        model = modelKey(model);
        List<EqBank> presets = new ArrayList<EqBank>();
        if (!hasFactoryPresets(model)) {
            long id = importPreset(model);

            if (id > 0) {
                // The preference is written only when seeding inserted a row, so later calls do
                // not overwrite an existing selection.
                Editor edit = prefs.edit();
                edit.putLong("preference_usereq_selected_" + model, id);
                edit.commit();
            }
        }


        String sql = "SELECT * FROM preset WHERE model= ? ORDER BY type,removable,reg_date;";
        Cursor c = database.rawQuery(sql, new String[] { model });
        try {
            if (c.moveToFirst()) {
                do {
                    // Bands are addressed 1 to 5, matching the numbered column groups; frequency
                    // is read as an int, gain and Q as floats.
                    EqBank item = new EqBank(5);
                    item.setId(c.getInt(c.getColumnIndex("_id")));
                    item.setName(c.getString(c.getColumnIndex("name")));
                    item.setUserMode((c.getInt(c.getColumnIndex("type")) > 0) ? true : false);
                    item.setRemovable((c.getInt(c.getColumnIndex("removable")) > 0) ? true : false);
                    item.getBand(1).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy1")));
                    item.getBand(1).getGain().setValue(c.getFloat(c.getColumnIndex("gain1")));
                    item.getBand(1).getQ().setValue(c.getFloat(c.getColumnIndex("q1")));

                    item.getBand(2).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy2")));
                    item.getBand(2).getGain().setValue(c.getFloat(c.getColumnIndex("gain2")));
                    item.getBand(2).getQ().setValue(c.getFloat(c.getColumnIndex("q2")));

                    item.getBand(3).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy3")));
                    item.getBand(3).getGain().setValue(c.getFloat(c.getColumnIndex("gain3")));
                    item.getBand(3).getQ().setValue(c.getFloat(c.getColumnIndex("q3")));

                    item.getBand(4).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy4")));
                    item.getBand(4).getGain().setValue(c.getFloat(c.getColumnIndex("gain4")));
                    item.getBand(4).getQ().setValue(c.getFloat(c.getColumnIndex("q4")));

                    item.getBand(5).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy5")));
                    item.getBand(5).getGain().setValue(c.getFloat(c.getColumnIndex("gain5")));
                    item.getBand(5).getQ().setValue(c.getFloat(c.getColumnIndex("q5")));

                    item.setPremiumId(c.getInt(c.getColumnIndex("premium_id")));
                    item.setPremiumModified((c.getInt(c.getColumnIndex("premium_modified")) > 0) ? true : false);

                    presets.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return presets;
    }

    public EqBank getPreset(String model, int id) {
        model = modelKey(model);

        return queryPreset(model, id, true);
    }

    /**
     * _id is the primary key, so at most one row matches; the do/while with an explicit break
     * reads that single row.
     */
    private EqBank queryPreset(String model, int id, boolean tryImport) {
        EqBank bank = null;
        String sql = "SELECT * FROM preset WHERE _id= ? AND model= ? ORDER BY type,removable,reg_date;";
        Cursor c = database.rawQuery(sql, new String[] { Integer.toString(id), model });
        try {
            if (c.moveToFirst()) {
                do {
                    bank = new EqBank(5);
                    bank.setId(c.getInt(c.getColumnIndex("_id")));
                    bank.setName(c.getString(c.getColumnIndex("name")));
                    bank.setUserMode((c.getInt(c.getColumnIndex("type")) > 0) ? true : false);
                    bank.setRemovable((c.getInt(c.getColumnIndex("removable")) > 0) ? true : false);
                    bank.getBand(1).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy1")));
                    bank.getBand(1).getGain().setValue(c.getFloat(c.getColumnIndex("gain1")));
                    bank.getBand(1).getQ().setValue(c.getFloat(c.getColumnIndex("q1")));

                    bank.getBand(2).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy2")));
                    bank.getBand(2).getGain().setValue(c.getFloat(c.getColumnIndex("gain2")));
                    bank.getBand(2).getQ().setValue(c.getFloat(c.getColumnIndex("q2")));

                    bank.getBand(3).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy3")));
                    bank.getBand(3).getGain().setValue(c.getFloat(c.getColumnIndex("gain3")));
                    bank.getBand(3).getQ().setValue(c.getFloat(c.getColumnIndex("q3")));

                    bank.getBand(4).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy4")));
                    bank.getBand(4).getGain().setValue(c.getFloat(c.getColumnIndex("gain4")));
                    bank.getBand(4).getQ().setValue(c.getFloat(c.getColumnIndex("q4")));

                    bank.getBand(5).getFrequency().setValue(c.getInt(c.getColumnIndex("frequncy5")));
                    bank.getBand(5).getGain().setValue(c.getFloat(c.getColumnIndex("gain5")));
                    bank.getBand(5).getQ().setValue(c.getFloat(c.getColumnIndex("q5")));

                    bank.setPremiumId(c.getInt(c.getColumnIndex("premium_id")));
                    bank.setPremiumModified((c.getInt(c.getColumnIndex("premium_modified")) > 0) ? true : false);

                    if (!c.moveToNext()) {
                        break;
                    }
                } while (true);
            }
        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        // Example: getPreset with id 7 for a model with no rows finds nothing, seeds two factory
        // rows (say ids 12 and 13), stores 12 as selected and returns preset 12, not 7. If factory
        // rows already exist, a missing id just gives null.
        if (bank == null && tryImport) {
            long newId = -1;

            if (!hasFactoryPresets(model)) {
                newId = importPreset(model);

                if (newId > 0) {
                    Editor edit = prefs.edit();
                    edit.putLong("preference_usereq_selected_" + model, newId);
                    edit.commit();
                }
            }

            if (newId > 0) {
                // The retry passes tryImport as false, so a failed lookup cannot recurse into
                // another import.
                bank = queryPreset(model, (int)newId, false);
            }
        }

        return bank;
    }

    /**
     * Returns the _id of a row with type 0 and removable 0, or -1; unlike getPresets it never
     * seeds. With several such rows, no ORDER BY decides which one is returned.
     */
    public int getDefaultPresetId(String model) {
        model = modelKey(model);
        String sql = "SELECT _id FROM preset WHERE model= ? AND type=0 AND removable=0;";
        Cursor c = database.rawQuery(sql, new String[] { model });

        int res = -1;

        if (c.moveToFirst()) {
            res = c.getInt(c.getColumnIndex("_id"));
        } else {
            res = -1;
        }

        if (c != null && !c.isClosed()) c.close();

        return res;
    }

    /**
     * Inserts the preset EqualizerPresets builds with false, then the one it builds with true, and
     * returns the first row's id. If the first build is null, nothing is inserted and -1 is
     * returned.
     */
    private long importPreset(String model) {
        EqBank preset = EqualizerPresets.createEqualizer(model, false);
        if (preset != null) {
            long newId = insertPreset(preset, model);

            preset = EqualizerPresets.createEqualizer(model, true);
            insertPreset(preset, model);

            return newId;
        }

        return -1;
    }

    /**
     * Counts rows with removable=0 for the key; callers pass a key already mapped by modelKey.
     */
    private boolean hasFactoryPresets(String model) {
        String sql = "SELECT Count(*) FROM preset WHERE model= ? AND removable=0;";
        Cursor c = database.rawQuery(sql, new String[] { model });
        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        } else {
            count = 0;
        }
        c.close();

        return (count > 0);
    }

    /**
     * Writes name, model key, type, removable and all fifteen band values; the premium columns and
     * the three dates take their defaults, so premium_id and premium_modified start at 0. Returns
     * the new row id, or -1 for a null preset or a failed insert.
     */
    public long insertPreset(EqBank newPreset, String model) {
        model = modelKey(model);
        if (newPreset == null) return -1;

        ContentValues values = new ContentValues();
        values.put("name", newPreset.getName());
        values.put("model", model);
        values.put("type", newPreset.isUserMode() ? 1 : 0);
        values.put("removable", newPreset.isRemovable() ? 1 : 0);
        values.put("frequncy1", newPreset.getBand(1).getFrequency().getValue());
        values.put("gain1", newPreset.getBand(1).getGain().getValue());
        values.put("q1", newPreset.getBand(1).getQ().getValue());

        values.put("frequncy2", newPreset.getBand(2).getFrequency().getValue());
        values.put("gain2", newPreset.getBand(2).getGain().getValue());
        values.put("q2", newPreset.getBand(2).getQ().getValue());

        values.put("frequncy3", newPreset.getBand(3).getFrequency().getValue());
        values.put("gain3", newPreset.getBand(3).getGain().getValue());
        values.put("q3", newPreset.getBand(3).getQ().getValue());

        values.put("frequncy4", newPreset.getBand(4).getFrequency().getValue());
        values.put("gain4", newPreset.getBand(4).getGain().getValue());
        values.put("q4", newPreset.getBand(4).getQ().getValue());

        values.put("frequncy5", newPreset.getBand(5).getFrequency().getValue());
        values.put("gain5", newPreset.getBand(5).getGain().getValue());
        values.put("q5", newPreset.getBand(5).getQ().getValue());

        return database.insert("preset", null, values);
    }

    /**
     * Like insertPreset, but also stores the bank's premium_id and the given writer, description
     * and registration date. premium_modified is left at its default of 0, so the new row counts
     * for hasUnmodifiedPremium.
     */
    public long insertPremiumPreset(EqBank newPreset, String model, String premium_writer, String premium_description,
                                    String premium_reg_date) {
        model = modelKey(model);
        if (newPreset == null) return -1;

        ContentValues values = new ContentValues();
        values.put("name", newPreset.getName());
        values.put("model", model);
        values.put("type", newPreset.isUserMode() ? 1 : 0);
        values.put("removable", newPreset.isRemovable() ? 1 : 0);
        values.put("frequncy1", newPreset.getBand(1).getFrequency().getValue());
        values.put("gain1", newPreset.getBand(1).getGain().getValue());
        values.put("q1", newPreset.getBand(1).getQ().getValue());

        values.put("frequncy2", newPreset.getBand(2).getFrequency().getValue());
        values.put("gain2", newPreset.getBand(2).getGain().getValue());
        values.put("q2", newPreset.getBand(2).getQ().getValue());

        values.put("frequncy3", newPreset.getBand(3).getFrequency().getValue());
        values.put("gain3", newPreset.getBand(3).getGain().getValue());
        values.put("q3", newPreset.getBand(3).getQ().getValue());

        values.put("frequncy4", newPreset.getBand(4).getFrequency().getValue());
        values.put("gain4", newPreset.getBand(4).getGain().getValue());
        values.put("q4", newPreset.getBand(4).getQ().getValue());

        values.put("frequncy5", newPreset.getBand(5).getFrequency().getValue());
        values.put("gain5", newPreset.getBand(5).getGain().getValue());
        values.put("q5", newPreset.getBand(5).getQ().getValue());

        values.put("premium_id", newPreset.getPremiumId());
        values.put("premium_writer", premium_writer);
        values.put("premium_description", premium_description);
        values.put("premium_reg_date", premium_reg_date);


        return database.insert("preset", null, values);
    }

    /**
     * Counts across all models, not one key; true when any row with this premium id still has
     * premium_modified 0.
     */
    public boolean hasUnmodifiedPremium(int premium_id) {
        String sql = "SELECT Count(*) FROM preset WHERE premium_id= ? AND premium_modified=0;";
        Cursor c = database.rawQuery(sql, new String[] { Integer.toString(premium_id) });

        int res = 0;
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        if (c != null && !c.isClosed()) c.close();

        return (res > 0);
    }

    /**
     * Updates by _id only, leaving model, premium_id, premium metadata and the date columns as
     * they are; a null argument is ignored.
     */
    public void updatePreset(EqBank presetItem) {
        if (presetItem == null) return;
        ContentValues values = new ContentValues();
        values.put("name", presetItem.getName());
        values.put("type", presetItem.isUserMode() ? 1 : 0);
        values.put("removable", presetItem.isRemovable() ? 1 : 0);
        values.put("frequncy1", presetItem.getBand(1).getFrequency().getValue());
        values.put("gain1", presetItem.getBand(1).getGain().getValue());
        values.put("q1", presetItem.getBand(1).getQ().getValue());

        values.put("frequncy2", presetItem.getBand(2).getFrequency().getValue());
        values.put("gain2", presetItem.getBand(2).getGain().getValue());
        values.put("q2", presetItem.getBand(2).getQ().getValue());

        values.put("frequncy3", presetItem.getBand(3).getFrequency().getValue());
        values.put("gain3", presetItem.getBand(3).getGain().getValue());
        values.put("q3", presetItem.getBand(3).getQ().getValue());

        values.put("frequncy4", presetItem.getBand(4).getFrequency().getValue());
        values.put("gain4", presetItem.getBand(4).getGain().getValue());
        values.put("q4", presetItem.getBand(4).getQ().getValue());

        values.put("frequncy5", presetItem.getBand(5).getFrequency().getValue());
        values.put("gain5", presetItem.getBand(5).getGain().getValue());
        values.put("q5", presetItem.getBand(5).getQ().getValue());

        values.put("premium_modified", presetItem.isPremiumModified() ? 1 : 0);

        database.update("preset", values, "_id=?", new String[] { Integer.toString(presetItem.getId()) });
    }

    /**
     * Deletes by _id without checking removable, so factory rows can be removed too; returns true
     * when a row was deleted.
     */
    public boolean deletePreset(EqBank presetItem) {
        long res = database.delete("preset", "_id=?", new String[] { Integer.toString(presetItem.getId()) });
        return (res > 0);
    }

    /**
     * Example: model "M" with preference_mmcx_use_other true and DeviceModels.isSeirenMuse("M")
     * true gives "M_MMCX", whose presets are kept apart from those of "M". In every other case the
     * model is returned unchanged.
     */
    private String modelKey(String model) {
        if (prefs.getBoolean("preference_mmcx_use_other", false)) {
            if (DeviceModels.isSeirenMuse(model)) {
                return model + "_MMCX";
            }
        }
        return model;
    }
}
