/*
 * Deletes one day's pedometer data once the user confirms. If the connection flag in SYS_Pref is
 * set, it lets the adapter reset the device count when that day is today, removes the row from the
 * list, and deletes the day's row and its hour rows from the database. Otherwise it only logs and
 * shows an error toast. All row data comes from the DeleteClickListener that created it.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.view.View;
import android.widget.Toast;

import com.gt.android.BTServiceS8.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class ConfirmDeleteListener implements View.OnClickListener {

  final DeleteClickListener listener;

  ConfirmDeleteListener(DeleteClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    if (listener.adapter.prefs.getBoolean("preference_sys_connected", false)) {
      // deleteDay only acts when dayValue is today's yyyyMMdd value, so past days skip the device
      // reset.
      listener.adapter.deleteDay(listener.dayValue);
      // The item is removed by the position captured when the row was bound, and
      // notifyDataSetChanged then redraws the list without it.
      listener.adapter.items.remove(listener.position);
      listener.adapter.notifyDataSetChanged();

      // dateKey is the unquoted yyyyMMdd string, so it is compared as a number against the integer
      // day key.
      String cmd = "delete from " + PedometerDbHelper.TABLE_PEDOMETER_DAY + " where " + PedometerDbHelper.DAY + " =" + listener.dateKey + ";";
      listener.adapter.dbHandler.execute(cmd);

      // Hour keys for day D run from D + "01" to the next day + "00". Hour 00 of D itself is left
      // alone, and the next midnight row, which insertHourlyRecord fills with D's final count, is
      // deleted with D.
      String dateStart = listener.dateKey + "01";

      GregorianCalendar calendar = new GregorianCalendar(Integer.valueOf(listener.year), Integer.valueOf(listener.month) - 1, Integer.valueOf(listener.day), 0, 0, 0);
      // A day on, not 24 hours, so a daylight-saving day reaches the next midnight too.
      calendar.add(Calendar.DATE, 1);
      Date nextDay = calendar.getTime();
      String dateEnd = new SimpleDateFormat("yyyyMMddHH").format(nextDay);

      cmd = "delete from " + PedometerDbHelper.TABLE_PEDOMETER_HOUR + " where " + PedometerDbHelper.DATE_HOUR + " between " + dateStart + " and " + dateEnd + ";";
      listener.adapter.dbHandler.execute(cmd);
    } else {
      PedometerUtil.logMessage("PedometerCustomAdapter", "not connected !!!");
      Toast.makeText(listener.adapter.context, listener.adapter.context.getString(R.string.pairing_delete_error_message), Toast.LENGTH_SHORT).show();
    }
  }
}
