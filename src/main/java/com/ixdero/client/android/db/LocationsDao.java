/*
 * ORMLite entity for the locations table, with static queries that take a DatabaseHelper the
 * caller has opened: one returns every row, the other finds a row by exact phone number.
 */
package com.ixdero.client.android.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.List;

/**
 * One of the user's phone locations: a name such as "Office" and the phone number dialed out to.
 */
@DatabaseTable(tableName = "locations")
public class LocationsDao {

	/**
	 * Shared by the column mapping and the lookup map, so the query always names the real column.
	 */
	static final String PHONE = "phone";

	/** Null until the row is created in the database. */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String name;

	@DatabaseField(columnName = PHONE)
	private String phone;

	/** Needed by ORMLite. */
	public LocationsDao() {
	}

	public LocationsDao(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

	public Integer getId() {
		return id;
	}

	/** The location's name. */
	public String getLocation() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/** All stored locations. */
	public static List<LocationsDao> getLocations(DatabaseHelper db) {
		return db.getLocationsDao().queryForAll();
	}

	/** The stored location with exactly this phone number, or null. */
	public static LocationsDao getLocation(DatabaseHelper db, String phone) {
		// queryForFieldValuesArgs passes the value as a query argument.
		List<LocationsDao> found = db.getLocationsDao().queryForFieldValuesArgs(
				Collections.<String, Object>singletonMap(PHONE, phone));
		// Several rows may share a phone; only the first returned is given, and no match gives
		// null.
		return found.isEmpty() ? null : found.get(0);
	}
}
