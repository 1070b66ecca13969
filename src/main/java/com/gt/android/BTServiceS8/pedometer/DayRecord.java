/*
 * Plain holder for one day's pedometer totals: a day number, step count, kilometres and
 * kilocalories, filled through setters and read back through getters.
 */
package com.gt.android.BTServiceS8.pedometer;

public class DayRecord {

	private int day, count, kcal;
	private float km;

	public int getKcal() {
		return kcal;
	}

	public void setKm(float km) {
		this.km = km;
	}
	
	public void setKcal(int kcal) {
		this.kcal = kcal;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public float getKm() {
		return km;
	}
	
}
