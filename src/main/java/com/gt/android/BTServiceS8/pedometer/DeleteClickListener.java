/*
 * Handles a tap on a row's delete button. It builds a confirmation message from the row's unpadded
 * month and day plus localized suffixes, then asks DeviceModels.showDialog to show it. Confirming
 * runs a ConfirmDeleteListener bound to this object, and cancelling does nothing. The fields are
 * the row data that ConfirmDeleteListener reads.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.view.View;

import com.gt.android.BTServiceS8.DeviceModels;
import com.gt.android.BTServiceS8.R;

class DeleteClickListener implements View.OnClickListener {

  final DayListAdapter adapter;
  final String month;
  final String day;
  final int dayValue;
  final int position;
  /**
   * The full yyyyMMdd string used for the database keys, while month and day are only for the
   * message.
   */
  final String dateKey;
  final String year;

  DeleteClickListener(DayListAdapter adapter, String month, String day, int dayValue,
                      int position, String dateKey, String year) {
    this.adapter = adapter;
    this.month = month;
    this.day = day;
    this.dayValue = dayValue;
    this.position = position;
    this.dateKey = dateKey;
    this.year = year;
  }

  @Override
  public void onClick(View v) {

    String message = this.month + adapter.context.getString(R.string.pedometer_month) + " " + this.day +
            adapter.context.getString(R.string.pedometer_day) + "\n" + adapter.context.getString(R.string.pedometer_day_list_pop_delete);
    String title = adapter.context.getString(R.string.delete);

    DeviceModels.showDialog(adapter.context, title, message, new ConfirmDeleteListener(this),
            new View.OnClickListener() {

              @Override
              public void onClick(View v) {
              }
            });
  }
}
