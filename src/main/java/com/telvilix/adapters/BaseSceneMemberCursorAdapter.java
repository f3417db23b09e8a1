/*
 * Renders the triggers, actions or conditions of a panel scene as list rows with an icon, a name
 * and a detail line built from each member's JSON data. A concrete subclass reads the cursor row
 * in bindSceneMember and must fill the holder's scene member and JSON text. onBindViewHolder then
 * sets icon and name and hands off to buildMemberDetail. That method picks a formatting branch by
 * value type and queries content-provider tables to turn panel indexes into names of users,
 * pinpads, key fobs, scenes, zones and Z-Wave nodes. The panel time zone and Celsius preference
 * are read once at construction; all times are shown in the panel's zone.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ArmingOption;
import com.telvilix.enums.helix.KeyFobButton;
import com.telvilix.enums.helix.MobDevButton;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMemberValueType;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.SirenType;
import com.telvilix.enums.helix.SoundType;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.Weekday;
import com.telvilix.enums.igm.IgmZoneTextToken;
import com.telvilix.enums.wtp.WtpZoneTextToken;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.users.HelixUser;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete subclasses supply bindSceneMember, which must set holder.mSceneMember and
 * holder.mMemberData, and anything else the cursor adapter base and the section callback interface
 * still require.
 */
public abstract class BaseSceneMemberCursorAdapter extends CursorRecyclerViewAdapter<SceneMemberViewHolder>
		implements RecyclerSectionItemDecoration.SectionCallback {

	/**
	 * The three formats are static and shared by every adapter instance, so buildMemberDetail
	 * resets their time zone to this adapter's panel zone on each call before formatting. With
	 * zone GMT and 19:30 on 5 March, the yearly pattern gives "March 5, 7:30 PM GMT" and the daily
	 * pattern "7:30 PM GMT".
	 */
	private static final SimpleDateFormat sYearlyFormat = new SimpleDateFormat("MMMM d, h:mm a z", Locale.getDefault());
	private static final SimpleDateFormat sWeeklyFormat = new SimpleDateFormat("EEEE, h:mm a z", Locale.getDefault());
	private static final SimpleDateFormat sDailyFormat = new SimpleDateFormat("h:mm a z", Locale.getDefault());

	/**
	 * Every provider query here filters on this id. When it is empty, getZoneName and
	 * getZwaveNodeName return an empty string at once, so zone and Z-Wave rows show no detail.
	 */
	final String mDeviceId;
	final Context mContext;
	final Resources mResources;
	final ContentResolver mResolver;
	/**
	 * Starts as GMT and is replaced in the constructor only when the device row holds a non-empty
	 * timezone value. TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad
	 * value also ends up as GMT. The field is package-private and not final, so subclasses may
	 * change it.
	 */
	TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");

	final DeviceType mDeviceType;
	private final HelixUser mHelixUser;
	/**
	 * Read once here, so changing the Celsius setting only affects adapters created afterwards.
	 */
	private final boolean mUseC;
	private final OnItemClickListener mListener;
	private final LayoutInflater mInflater;

	BaseSceneMemberCursorAdapter(Context context, String deviceId, OnItemClickListener listener) {
		this.mContext = context;
		this.mDeviceId = deviceId;
		// The derived type is used later only by getZoneName, to choose how a stored zone name is
		// decoded.
		this.mDeviceType = DeviceType.determineDeviceType(deviceId);
		this.mInflater = LayoutInflater.from(mContext);
		this.mListener = listener;
		this.mResolver = mContext.getContentResolver();
		this.mResources = context.getResources();
		// The user is looked up once. buildMemberDetail asks it on every bind whether the options
		// control should be shown.
		mHelixUser = HelixUser.getUser(deviceId);

		// Runs a single-row query for the device's timezone column. A null cursor, no row or an
		// empty value all leave mPanelTimeZone at GMT.
		Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
		Cursor cursor = mResolver.query(uri, new String[]{"timezone"}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final String timeZone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
				if (!TextUtils.isEmpty(timeZone)) {
					mPanelTimeZone = TimeZone.getTimeZone(timeZone);
				}
			}
			// The close sits inside the null check, because a null cursor has nothing to release.
			cursor.close();
		}

		// The Celsius preference is read once here and is used by the ZONE_TEMP and ZW_TEMP
		// branches.
		mUseC = Persistence.getUseCelsius();
	}

	/**
	 * Sets the icon and name from the scene member, then the detail line. A failure after
	 * bindSceneMember is only logged, so the row may keep values from its previous bind.
	 */
	@Override
	public void onBindViewHolder(final SceneMemberViewHolder holder, final Cursor cursor) {

		// bindSceneMember runs outside the try block, so its exceptions reach the caller. It must
		// set holder.mSceneMember and holder.mMemberData before the steps below read them.
		bindSceneMember(holder, cursor);
		// Any runtime exception thrown while setting the icon, name or detail, for example from a
		// missing resource or a bad array index in a branch below, ends the bind here. It is only
		// printed, so whatever has already been set on the row stays.
		try {
			holder.mIcon.setImageResource(holder.mSceneMember.getIconId());
			holder.mName.setText(holder.mSceneMember.getStringId());

			buildMemberDetail(holder, holder.mSceneMember.getSceneMemberValueType());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The contract for subclasses is to read the cursor's current row and set holder.mSceneMember
	 * and holder.mMemberData. Anything thrown here is not caught by onBindViewHolder.
	 */
	abstract void bindSceneMember(final SceneMemberViewHolder holder, final Cursor cursor);

	/**
	 * Parses the member's JSON and appends text to one builder in the branch chosen by valueType,
	 * mixing localized strings with names found through provider queries. At the end the detail
	 * view is shown with the trimmed text, or hidden when nothing was appended. Branches that
	 * depend on a zone or node name stop early when that name is empty. Missing JSON keys fall
	 * back to the opt defaults, usually 0, false or an empty string.
	 */
	void buildMemberDetail(final SceneMemberViewHolder holder, final SceneMemberValueType valueType) {
		holder.mDetail.setVisibility(View.VISIBLE);
		JSONObject jsonObject;
		try {
			// Invalid or null JSON text hides the detail and returns before the options control is
			// updated.
			jsonObject = new JSONObject(holder.mMemberData);
		} catch (JSONException e) {
			e.printStackTrace();

			holder.mDetail.setText(null);
			holder.mDetail.setVisibility(View.GONE);
			return;
		}

		// A member without a value type gets no detail line, just like unparsable data.
		if (valueType == null) {
			holder.mDetail.setText(null);
			holder.mDetail.setVisibility(View.GONE);
			return;
		}

		StringBuilder detailBuilder = new StringBuilder();
		// The formats are static and shared, so their zone must be set to this adapter's panel
		// before any branch formats a time. Otherwise another adapter's zone could remain from its
		// last bind.
		sYearlyFormat.setTimeZone(mPanelTimeZone);
		sWeeklyFormat.setTimeZone(mPanelTimeZone);
		sDailyFormat.setTimeZone(mPanelTimeZone);
		switch (valueType) {
		case ACCESS_CODE:
			// optInt yields 0 when userNumber is absent, so a missing key looks up panel user
			// index 0. The value 255 is handled as "any user code" and needs no query.
			int userIndex = jsonObject.optInt("userNumber");
			if (userIndex == 255) {
				detailBuilder.append(mContext.getString(R.string.any_user_code));
			} else {
				String userId = null;
				// The first step maps this device's panel user index to a user id through the
				// device-users link table. The second query resolves that id to a user name.
				Cursor cursor = mResolver.query(DeviceUsersTable.CONTENT_URI,
						new String[]{"user_id_fkey"},
						"device_id_fkey = ? AND panel_user_index = ?",
						new String[]{mDeviceId, String.valueOf(userIndex)}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id_fkey"));
					}
					cursor.close();
				}

				if (TextUtils.isEmpty(userId)) {
					// No linked user: query with an id that matches no row.
					userId = UUID.randomUUID().toString();
				}

				// Looks up the user by api_id. No row, or a null cursor, appends nothing, so the
				// detail stays hidden for an unknown index.
				cursor = mResolver.query(UsersTable.CONTENT_URI, new String[]{"user", "first_name"},
						"api_id = ?", new String[]{userId}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						String userName = cursor.getString(cursor.getColumnIndexOrThrow("user"));
						String firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
						// A non-empty first name is added in brackets: a user "owner" with first
						// name "Sam" is shown as "owner (Sam)". Otherwise the user value alone is
						// appended.
						if (!TextUtils.isEmpty(firstName)) {
							userName = userName + " (" + firstName + ")";
						}
						detailBuilder.append(userName);
					}
					cursor.close();
				}
			}
			break;
		case ALARM_TYPE:
			// The alarm type string is mapped through AlarmType.getFromValue only when it is
			// non-empty. An empty value adds no text.
			String alarmTypeValue = jsonObject.optString("alarmType");
			if (!TextUtils.isEmpty(alarmTypeValue)) {
				AlarmType alarm = AlarmType.getFromValue(alarmTypeValue);
				detailBuilder.append(mContext.getString(alarm.getStringResourceId()));
			}
			break;
		case ARM_LEVEL:
			// Actions show the verb-style arming string plus options. Triggers and conditions show
			// only the plain level name. A missing armingLevelValue is read as 0 before
			// conversion.
			ArmingLevel armingLevel = ArmingLevel.getFromValue(jsonObject.optInt("armingLevelValue"));
			if (holder.mSceneMember instanceof SceneAction) {
				detailBuilder.append(mContext.getString(armingLevel.getActionStringResourceId()));
				detailBuilder.append(" - ");
				// The silent flag chooses between the silently and audibly strings; a missing flag
				// counts as audible.
				if (jsonObject.optBoolean(ArmingOption.ARM_SILENT.getJsonString(), false)) {
					detailBuilder.append(mContext.getString(R.string.silently));
				} else {
					detailBuilder.append(mContext.getString(R.string.audibly));
				}
				// Level 1 never gets the entry-delay clause. For any other level with both flags
				// false, the text is "<action> - audibly, with entry delay".
				if (armingLevel != ArmingLevel.LEVEL_1) {
					detailBuilder.append(", ");
					if (jsonObject.optBoolean(ArmingOption.NO_ENTRY_DELAY.getJsonString(), false)) {
						detailBuilder.append(mContext.getString(R.string.no_entry_delay));
					} else {
						detailBuilder.append(mContext.getString(R.string.with_entry_delay));
					}
				}
			} else {
				detailBuilder.append(mContext.getString(armingLevel.getStringResourceId()));
			}
			break;
		case PINPAD:
			// Index 255 means any pinpad. Otherwise the pinpad row for this device and index is
			// looked up, and its _id column is appended as text.
			int pinpadIndex = jsonObject.optInt("number");
			if (pinpadIndex == 255) {
				detailBuilder.append(mContext.getString(R.string.any_pinpad));
			} else {
				Cursor cursor = mResolver.query(HelixPinpadsTable.CONTENT_URI, new String[]{"_id"},
						"device_id_fkey = ? AND pin_pad_index = ?",
						new String[]{mDeviceId, String.valueOf(pinpadIndex)}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						detailBuilder.append(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
					}
					cursor.close();
				}
			}

			// The button part is appended even when no pinpad row was found. The ", " separator is
			// added only when something precedes it, so the text never starts with a comma.
			MobDevButton pinpadButton = MobDevButton.getFromValueString(jsonObject.optString("button"));
			if (detailBuilder.length() > 0) {
				detailBuilder.append(", ");
			}
			int pinpadButtonStringId = pinpadButton.getStringResourceId();
			// A string id of -1 marks a button without a localized label, and its raw value string
			// is shown instead.
			if (pinpadButtonStringId != -1) {
				detailBuilder.append(mContext.getString(pinpadButtonStringId));
			} else {
				detailBuilder.append(pinpadButton.getValueString());
			}
			break;
		case HELITOUCH:
			// Helitouch uses the mobile-devices table with mob_dev_index. Unlike helipad and
			// pinpad, it appends no button part.
			int helitouchIndex = jsonObject.optInt("number");
			if (helitouchIndex == 255) {
				detailBuilder.append(mContext.getString(R.string.any_helitouch));
			} else {
				Cursor cursor = mResolver.query(HelixMobileDevicesTable.CONTENT_URI, new String[]{"_id"},
						"device_id_fkey = ? AND mob_dev_index = ?",
						new String[]{mDeviceId, String.valueOf(helitouchIndex)}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						detailBuilder.append(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
					}
					cursor.close();
				}
			}
			break;
		case HELIPAD:
			// Helipad looks in the same mobile-devices table as helitouch, then adds the button
			// text the same way as the pinpad branch.
			int helipadIndex = jsonObject.optInt("number");
			if (helipadIndex == 255) {
				detailBuilder.append(mContext.getString(R.string.any_helipad));
			} else {
				Cursor cursor = mResolver.query(HelixMobileDevicesTable.CONTENT_URI, new String[]{"_id"},
						"device_id_fkey = ? AND mob_dev_index = ?",
						new String[]{mDeviceId, String.valueOf(helipadIndex)}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						detailBuilder.append(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
					}
					cursor.close();
				}
			}

			MobDevButton helipadButton = MobDevButton.getFromValueString(jsonObject.optString("button"));
			if (detailBuilder.length() > 0) {
				detailBuilder.append(", ");
			}
			int helipadButtonStringId = helipadButton.getStringResourceId();
			if (helipadButtonStringId != -1) {
				detailBuilder.append(mContext.getString(helipadButtonStringId));
			} else {
				detailBuilder.append(helipadButton.getValueString());
			}
			break;
		case KEYFOB:
			// Key fobs resolve through the key-fob table by fob_index. The button label always
			// comes from a resource id, and there is no fallback to a raw value.
			int keyFobIndex = jsonObject.optInt("number");
			if (keyFobIndex == 255) {
				detailBuilder.append(mContext.getString(R.string.any_keyfob));
			} else {
				Cursor cursor = mResolver.query(HelixKeyFobsTable.CONTENT_URI, new String[]{"_id"},
						"device_id_fkey = ? AND fob_index = ?",
						new String[]{mDeviceId, String.valueOf(keyFobIndex)}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						detailBuilder.append(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
					}
					cursor.close();
				}
			}

			KeyFobButton keyFobButton = KeyFobButton.getFromValue(jsonObject.optString("button"));
			if (detailBuilder.length() > 0) {
				detailBuilder.append(", ");
			}
			detailBuilder.append(mContext.getString(keyFobButton.getStringResourceId()));
			break;
		case SCENE_NUMBER:
			// A missing sceneId reads as 0 and queries scene _id 0 for this device. No matching
			// row leaves the detail empty.
			int sceneId = jsonObject.optInt("sceneId");
			Cursor sceneCursor = mResolver.query(HelixScenesTable.CONTENT_URI, new String[]{"scene_name"},
					"device_id_fkey = ? AND _id = ?", new String[]{mDeviceId, String.valueOf(sceneId)}, null);
			if (sceneCursor != null) {
				if (sceneCursor.moveToFirst()) {
					detailBuilder.append(sceneCursor.getString(sceneCursor.getColumnIndexOrThrow("scene_name")));
				}
				sceneCursor.close();
			}
			break;
		case SOUND_TYPE:
			// The siren type is added only after a sound type has resolved to a non-null value. A
			// siren value on its own is never shown.
			String soundTypeValue = jsonObject.optString("soundType");
			if (!TextUtils.isEmpty(soundTypeValue)) {
				SoundType soundType = SoundType.getFromValue(soundTypeValue);
				if (soundType != null) {
					detailBuilder.append(mContext.getString(soundType.getStringResourceId()));
					String sirenTypeValue = jsonObject.optString("sirenType");
					if (!TextUtils.isEmpty(sirenTypeValue)) {
						SirenType sirenType = SirenType.getFromValue(sirenTypeValue);
						detailBuilder.append(", ");
						detailBuilder.append(mContext.getString(sirenType.getStringResourceId()));
					}
				}
			}
			break;
		case SYS_TROUBLE:
			// Only the exact lowercase "or" selects the OR wording. A missing mask, or any other
			// value, shows the AND wording.
			if ("or".equals(jsonObject.optString("mask", ""))) {
				detailBuilder.append(mContext.getString(R.string.mask_or));
			} else {
				detailBuilder.append(mContext.getString(R.string.mask_and));
			}
			// Each set trouble flag adds a line break and its label, so the detail lists one
			// trouble per line under the mask line.
			if (jsonObject.optBoolean("lowBatt")) {
				detailBuilder.append("\n").append(mContext.getString(R.string.trouble_alarm_panel_battery_low));
			}
			if (jsonObject.optBoolean("acFail")) {
				detailBuilder.append("\n").append(mContext.getString(R.string.trouble_ac_failure));
			}
			if (jsonObject.optBoolean("commFail")) {
				detailBuilder.append("\n").append(mContext.getString(R.string.trouble_comm_failure));
			}
			if (jsonObject.optBoolean("cellFail")) {
				detailBuilder.append("\n").append(mContext.getString(R.string.trouble_cell_failure));
			}
			if (jsonObject.optBoolean("ethernetFail")) {
				detailBuilder.append("\n").append(mContext.getString(R.string.trouble_onboard_ethernet));
			}
			if (jsonObject.optBoolean("wifiFail")) {
				detailBuilder.append("\n").append(mContext.getString(R.string.trouble_wifi_failure));
			}
			if (jsonObject.optBoolean("tampered")) {
				detailBuilder.append("\n").append(mContext.getString(R.string.trouble_tamper));
			}
			break;
		case TIME_FRAME:

			// Start and end are each formatted as a time of day, and both are passed as arguments
			// to the between_times string.
			int startHour = jsonObject.optInt("startHour");
			int startMinute = jsonObject.optInt("startMinute");

			// Calendar.getInstance starts from the current date and time in the panel zone, and
			// only hour and minute are overwritten. The seconds left over do not matter, because
			// the daily pattern prints none. For example, startHour 22 formats as "10:00 PM" plus
			// the zone.
			Calendar calendar = Calendar.getInstance(mPanelTimeZone);
			calendar.set(Calendar.HOUR_OF_DAY, startHour);
			calendar.set(Calendar.MINUTE, startMinute);
			String formattedStartTime = sDailyFormat.format(calendar.getTime());

			int endHour = jsonObject.optInt("endHour");
			int endMinute = jsonObject.optInt("endMinute");
			calendar = Calendar.getInstance(mPanelTimeZone);
			calendar.set(Calendar.HOUR_OF_DAY, endHour);
			calendar.set(Calendar.MINUTE, endMinute);
			String formattedEndTime = sDailyFormat.format(calendar.getTime());

			detailBuilder.append(mContext.getString(R.string.between_times, formattedStartTime, formattedEndTime));
			break;
		case TIME_MONTHLY:
			// dayOfMonth is used directly as an index into the ordinals array, so a missing value
			// reads element 0.
			String ordinal = mResources.getStringArray(R.array.ordinals)[jsonObject.optInt("dayOfMonth")];
			detailBuilder.append(mContext.getString(R.string.day_of_month, ordinal));
			detailBuilder.append(", ");

			int hour = jsonObject.optInt("hour");
			int minute = jsonObject.optInt("minute");
			calendar = Calendar.getInstance(mPanelTimeZone);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);

			detailBuilder.append(sDailyFormat.format(calendar.getTime()));
			break;
		case TIME_AFTER:
		case TIME_BEFORE:
		case TIME_DAILY:

			// The three types share the hour and minute parsing and the daily format. Only
			// TIME_BEFORE and TIME_AFTER wrap the time in a phrase, so TIME_DAILY shows the bare
			// time.
			hour = jsonObject.optInt("hour");
			minute = jsonObject.optInt("minute");

			calendar = Calendar.getInstance(mPanelTimeZone);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);

			String format = sDailyFormat.format(calendar.getTime());

			if (valueType == SceneMemberValueType.TIME_BEFORE) {
				format = mContext.getString(R.string.before_time, format);
			} else if (valueType == SceneMemberValueType.TIME_AFTER) {
				format = mContext.getString(R.string.after_time, format);
			}

			detailBuilder.append(format);
			break;
		case TIME_YEARLY:
			// The yearly branch keeps the current year and replaces month, day, hour and minute,
			// so the formatted text names the configured date in the panel zone.
			int month = jsonObject.optInt("month");
			int dayOfMonth = jsonObject.optInt("dayOfMonth");

			hour = jsonObject.optInt("hour");
			minute = jsonObject.optInt("minute");

			calendar = Calendar.getInstance(mPanelTimeZone);
			int year = calendar.get(Calendar.YEAR);
			calendar.set(Calendar.YEAR, year);
			// The stored month is 1-based, while Calendar months start at 0, so the value is
			// decremented first: a stored 3 becomes Calendar.MARCH, which is 2.
			calendar.set(Calendar.MONTH, --month);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);

			detailBuilder.append(sYearlyFormat.format(calendar.getTime()));
			break;
		case TIME_WEEKLY:

			// The weekday's byte code plus one gives the Calendar.DAY_OF_WEEK value. A byte code
			// of 0 becomes 1, which is Calendar.SUNDAY. The weekly pattern then prints the day
			// name, time and zone.
			String day = jsonObject.optString("dayOfWeek");

			hour = jsonObject.optInt("hour");
			minute = jsonObject.optInt("minute");
			Weekday weekday = Weekday.getFromValue(day);

			calendar = Calendar.getInstance(mPanelTimeZone);
			calendar.set(Calendar.DAY_OF_WEEK, weekday.getByteCode() + 1);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);

			detailBuilder.append(sWeeklyFormat.format(calendar.getTime()));
			break;
		case TIME_BEFORE_SUNRISE:
		case TIME_AFTER_SUNRISE:
		case TIME_AFTER_SUNSET:
		case TIME_BEFORE_SUNSET:
		case TIME_SUNRISE:
		case TIME_SUNSET:

			// All six solar types share the same offset parsing. Hour and minute default to 0,
			// which means no offset from sunrise or sunset.
			hour = jsonObject.optInt("hour", 0);
			minute = jsonObject.optInt("minute", 0);
			// The offset direction is read only when some offset is set. With hour and minute both
			// 0, offset stays null, and each type shows its base phrase without an offset.
			String offset = (hour > 0 || minute > 0) ? jsonObject.optString("offset") : null;

			// Each of the six solar types has its own pair of string sets, one for offsets before
			// the event and one for offsets after it. Their ladders are built alike.
			if (valueType == SceneMemberValueType.TIME_BEFORE_SUNRISE) {
				if (TextUtils.isEmpty(offset)) {
					detailBuilder.append(mContext.getString(R.string.between_midnight_and_sunrise));
				} else {
					// Only "before", in any letter case, selects the before strings. Any other
					// non-empty offset value is shown as an offset after the event.
					if (offset.equalsIgnoreCase("before")) {

						// The ladder picks the string that fits singular or plural hours and
						// minutes. Hour 2 with minute 30 uses the two-argument string; hour 1 with
						// minute 30 the one-hour string; hour 2 with minute 1 the one-minute
						// string. When one part is 0, a plural resource handles the other.
						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_other_hour_other_minute_before_sunrise,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_one_hour_other_minute_before_sunrise, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_other_hour_one_minute_before_sunrise, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_one_hour_one_minute_before_sunrise));
						} else if (hour != 0 && minute == 0) {
							// This branch covers hour 1 with minute 0 as well, because the plural
							// resource chooses the singular form from the quantity.
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_hours_before_sunrise, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_minutes_before_sunrise, minute, minute));
						}

					} else {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_other_hour_other_minute_after_sunrise,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_one_hour_other_minute_after_sunrise, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_other_hour_one_minute_after_sunrise, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_one_hour_one_minute_after_sunrise));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_hours_after_sunrise, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_minutes_after_sunrise, minute, minute));
						}

					}
				}
			} else if (valueType == SceneMemberValueType.TIME_BEFORE_SUNSET) {
				// The ladders for before-sunset differ from before-sunrise only in the string and
				// plural resources they use.
				if (TextUtils.isEmpty(offset)) {
					detailBuilder.append(mContext.getString(R.string.between_midnight_and_sunset));
				} else {
					if (offset.equalsIgnoreCase("before")) {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_other_hour_other_minute_before_sunset,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_one_hour_other_minute_before_sunset, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_other_hour_one_minute_before_sunset, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_one_hour_one_minute_before_sunset));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_hours_before_sunset, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_minutes_before_sunset, minute, minute));
						}

					} else {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_other_hour_other_minute_after_sunset,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_one_hour_other_minute_after_sunset, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_other_hour_one_minute_after_sunset, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_midnight_one_hour_one_minute_after_sunset));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_hours_after_sunset, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_midnight_minutes_after_sunset, minute, minute));
						}

					}
				}
			} else if (valueType == SceneMemberValueType.TIME_AFTER_SUNRISE) {
				// After-sunrise phrases describe the period from sunrise, shifted by the offset,
				// up to midnight.
				if (TextUtils.isEmpty(offset)) {
					detailBuilder.append(mContext.getString(R.string.between_sunrise_and_midnight));
				} else {
					if (offset.equalsIgnoreCase("before")) {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_other_hour_other_minute_before_sunrise_and_midnight,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_one_hour_other_minute_before_sunrise_and_midnight, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_other_hour_one_minute_before_sunrise_and_midnight, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_one_hour_one_minute_before_sunrise_and_midnight));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_hours_before_sunrise_and_midnight, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_minutes_before_sunrise_and_midnight, minute, minute));
						}

					} else {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_other_hour_other_minute_after_sunrise_and_midnight,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_one_hour_other_minute_after_sunrise_and_midnight, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_other_hour_one_minute_after_sunrise_and_midnight, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_one_hour_one_minute_after_sunrise_and_midnight));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_hours_after_sunrise_and_midnight, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_minutes_after_sunrise_and_midnight, minute, minute));
						}

					}
				}
			} else if (valueType == SceneMemberValueType.TIME_AFTER_SUNSET) {
				// After-sunset mirrors after-sunrise, with sunset strings.
				if (TextUtils.isEmpty(offset)) {
					detailBuilder.append(mContext.getString(R.string.between_sunset_and_midnight));
				} else {
					if (offset.equalsIgnoreCase("before")) {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_other_hour_other_minute_before_sunset_and_midnight,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_one_hour_other_minute_before_sunset_and_midnight, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_other_hour_one_minute_before_sunset_and_midnight, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_one_hour_one_minute_before_sunset_and_midnight));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_hours_before_sunset_and_midnight, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_minutes_before_sunset_and_midnight, minute, minute));
						}

					} else {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_other_hour_other_minute_after_sunset_and_midnight,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.between_one_hour_other_minute_after_sunset_and_midnight, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_other_hour_one_minute_after_sunset_and_midnight, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.between_one_hour_one_minute_after_sunset_and_midnight));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_hours_after_sunset_and_midnight, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.between_minutes_after_sunset_and_midnight, minute, minute));
						}

					}
				}
			} else if (valueType == SceneMemberValueType.TIME_SUNRISE) {
				// Plain sunrise and sunset use the "at" wording, which names a moment and not a
				// period up to or from midnight.
				if (TextUtils.isEmpty(offset)) {
					detailBuilder.append(mContext.getString(R.string.at_sunrise));
				} else {
					if (offset.equalsIgnoreCase("before")) {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.at_other_hour_other_minute_before_sunrise,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.at_one_hour_other_minute_before_sunrise, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.at_other_hour_one_minute_before_sunrise, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.at_one_hour_one_minute_before_sunrise));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.at_hours_before_sunrise, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.at_minutes_before_sunrise, minute, minute));
						}

					} else {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.at_other_hour_other_minute_after_sunrise,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.at_one_hour_other_minute_after_sunrise, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.at_other_hour_one_minute_after_sunrise, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.at_one_hour_one_minute_after_sunrise));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.at_hours_after_sunrise, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.at_minutes_after_sunrise, minute, minute));
						}

					}
				}
			} else if (valueType == SceneMemberValueType.TIME_SUNSET) {
				// This is the last solar type. Any value type that reaches this case without
				// matching one of the six leaves the builder empty.
				if (TextUtils.isEmpty(offset)) {
					detailBuilder.append(mContext.getString(R.string.at_sunset));
				} else {
					if (offset.equalsIgnoreCase("before")) {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.at_other_hour_other_minute_before_sunset,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.at_one_hour_other_minute_before_sunset, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.at_other_hour_one_minute_before_sunset, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.at_one_hour_one_minute_before_sunset));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.at_hours_before_sunset, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.at_minutes_before_sunset, minute, minute));
						}

					} else {

						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.at_other_hour_other_minute_after_sunset,
									hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.at_one_hour_other_minute_after_sunset, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.at_other_hour_one_minute_after_sunset, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.at_one_hour_one_minute_after_sunset));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.at_hours_after_sunset, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mContext.getResources().getQuantityString(R.plurals.at_minutes_after_sunset, minute, minute));
						}

					}
				}
			}

			break;
		case ZONE_NUMBER:
		case ZONE_MOTION:
		case ZONE_OPEN_CLOSE:
			// These zone types show only the zone name. It can be empty, the "any zone" label, a
			// name from the table or the default numbered name.
			detailBuilder.append(getZoneName(jsonObject));
			break;
		case ZONE_INACTIVE:
			detailBuilder.append(getZoneName(jsonObject));

			// The inactivity time is appended only if it is positive. Hour 0 with minute 0 shows
			// just the zone name.
			int inactiveHours = jsonObject.optInt("hour", 0);
			int inactiveMinutes = jsonObject.optInt("minute", 0);
			if (inactiveHours > 0 || inactiveMinutes > 0) {
				detailBuilder.append(", ");
				// This uses the same singular/plural ladder as the solar branches: hour 1 with
				// minute 0 falls to the plural hours resource with quantity 1.
				if (inactiveHours > 1 && inactiveMinutes > 1) {
					detailBuilder.append(mContext.getString(R.string.inactive_other_hour_other_minute, inactiveHours, inactiveMinutes));
				} else if (inactiveHours == 1 && inactiveMinutes > 1) {
					detailBuilder.append(mContext.getString(R.string.inactive_one_hour_other_minute, inactiveMinutes));
				} else if (inactiveHours > 1 && inactiveMinutes == 1) {
					detailBuilder.append(mContext.getString(R.string.inactive_other_hour_one_minute, inactiveHours));
				} else if (inactiveHours == 1 && inactiveMinutes == 1) {
					detailBuilder.append(mContext.getString(R.string.inactive_one_hour_one_minute));
				} else if (inactiveHours != 0 && inactiveMinutes == 0) {
					detailBuilder.append(mResources.getQuantityString(R.plurals.inactive_hours, inactiveHours, inactiveHours));
				} else if (inactiveHours == 0 && inactiveMinutes != 0) {
					detailBuilder.append(mResources.getQuantityString(R.plurals.inactive_minutes, inactiveMinutes, inactiveMinutes));
				}
			}
			break;
		case ZONE_HUMID:
			detailBuilder.append(getZoneName(jsonObject));
			// With no zone name, nothing else is appended, so the detail is hidden and no humidity
			// is shown without its zone.
			if (detailBuilder.length() == 0) break;

			// The default of -1 marks a missing humidity. The value is appended as a double, so 45
			// shows as "45.0%".
			double relativeHumidity = jsonObject.optDouble("humidity", -1);
			if (relativeHumidity > -1) {
				detailBuilder.append(" - ");
				detailBuilder.append(relativeHumidity);
				detailBuilder.append("%");
			}
			break;
		case ZONE_TEMP:
			detailBuilder.append(getZoneName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// -40 marks a missing reading, and only values above -40 are shown. The stored value
			// is treated as Fahrenheit.
			double temperature = jsonObject.optDouble("temperature", -40);
			if (temperature > -40) {
				detailBuilder.append(" - ");

				if (mUseC) {
					// Converts to Celsius and rounds to the nearest half degree: 75°F gives 23.89,
					// times 2 is 47.78, which rounds to 48, giving 24.0, and "%2.1f" prints
					// "24.0".
					temperature = ((temperature - 32) / 1.8f);
					double val = Math.round(temperature * 2) / 2.0;
					detailBuilder.append(mContext.getString(R.string.degrees_c, String.format("%2.1f", val)));
				} else {
					// The Fahrenheit display drops the fraction by casting to int, so 72.9 shows
					// as 72.
					detailBuilder.append(mContext.getString(R.string.degrees_f, String.valueOf((int) temperature)));
				}
			}
			break;

		case ZW_ALARM:
			// For alarm members, only the node name appears in the detail.
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			jsonObject.optInt("alarmType");
			jsonObject.optInt("alarmLevel");
			jsonObject.optInt("alarmDataParameter");
			break;
		case ZW_BATT_LO:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// -1 marks a missing battery level. A present value is appended as a double, such as
			// "15.0%".
			double batteryLevel = jsonObject.optDouble("level", -1);
			if (batteryLevel > -1) {
				detailBuilder.append(" - ");
				detailBuilder.append(batteryLevel);
				detailBuilder.append("%");
			}
			break;
		case ZW_HUMID:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// Unlike zone humidity, Z-Wave humidity is cast to int, so 45.7 shows as "45%".
			relativeHumidity = jsonObject.optDouble("humidity", -1);
			if (relativeHumidity > -1) {
				detailBuilder.append(" - ");
				detailBuilder.append((int) relativeHumidity);
				detailBuilder.append("%");
			}
			break;
		case ZW_LOCK:
			String deviceTitle = getZwaveNodeName(jsonObject);
			detailBuilder.append(deviceTitle);
			if (detailBuilder.length() == 0) break;

			// Rows in a conditions adapter show only the lock name, and the operation flags are
			// left out.
			if (this instanceof ConditionsCursorAdapter) break;

			boolean manualOperated = jsonObject.optBoolean("manualOperated");
			boolean remoteOperated = jsonObject.optBoolean("remoteOperated");
			boolean keypadOperated = jsonObject.optBoolean("keypadOperated");

			// When all three operation types are set, nothing is added. When none is set, nothing
			// is added either, because each flag below appends only its own label.
			if (manualOperated && remoteOperated && keypadOperated) {
				// Every operation type is selected; no extra detail is shown.
			} else {
				// Each set flag adds its own comma-led label, so manual only gives "<lock name>,
				// <manually operated>".
				if (manualOperated) {
					detailBuilder.append(", ").append(mContext.getString(R.string.manually_operated));
				}
				if (remoteOperated) {
					detailBuilder.append(", ").append(mContext.getString(R.string.remotely_operated));
				}
				if (keypadOperated) {
					detailBuilder.append(", ").append(mContext.getString(R.string.keypad_operated));
				}
			}
			break;
		case ZW_NODE_ID:
			// A node-id member shows only the resolved node name.
			detailBuilder.append(getZwaveNodeName(jsonObject));
			break;
		case ZW_SCENE_ACTIVATE:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// -1 marks a missing activation number. Scene 0 is a real value and is shown as
			// "<scene> 0".
			int sceneNumber = jsonObject.optInt("activationNumber", -1);
			if (sceneNumber > -1) {
				detailBuilder.append(" - ");
				detailBuilder.append(mContext.getString(R.string.scene)).append(" ");
				detailBuilder.append(sceneNumber);
			}
			break;
		case ZW_SW_LVL:
		case ZW_SW_LVL_TIMED:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// Actions show the target level directly. Triggers add an above/below word and, for
			// the timed variants, a wait time.
			if (holder.mSceneMember instanceof SceneAction) {
				detailBuilder.append(", ");
				int level = jsonObject.optInt("level");
				// Levels use a 0–99 scale: 0 is off, 99 is full brightness and anything above 99
				// means restore. In between, the level maps to a percentage: 50 gives 50×100/99 =
				// 50.5, which rounds to 51%.
				if (level > 99) {
					detailBuilder.append(mContext.getString(R.string.restore));
				} else if (level == 99) {
					detailBuilder.append(mContext.getString(R.string.full_bright));
				} else if (level == 0) {
					detailBuilder.append(mContext.getString(R.string.off));
				} else {
					detailBuilder.append(Math.round(level * 100.0f / 99.0f)).append("%");
				}
			} else {
				detailBuilder.append(", ");
				// The above or below prefix is added only for the four switch-level triggers it
				// checks. Other triggers get the level without a prefix.
				if (holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE
						|| holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED) {
					detailBuilder.append(mContext.getString(R.string.above)).append(" ");
				} else if (holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW
						|| holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED) {
					detailBuilder.append(mContext.getString(R.string.below)).append(" ");
				}
				int level = jsonObject.optInt("level");
				if (level > 99) {
					detailBuilder.append(mContext.getString(R.string.restore));
				} else if (level == 99) {
					detailBuilder.append(mContext.getString(R.string.full_bright));
				} else if (level == 0) {
					detailBuilder.append(mContext.getString(R.string.off));
				} else {
					detailBuilder.append(Math.round(level * 100.0f / 99.0f)).append("%");
				}

				// The wait is appended only for the two timed triggers, and only when hour or
				// minute is positive.
				if (holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_ABOVE_TIMED
						|| holder.mSceneMember == SceneTrigger.ZW_SWITCH_LEVEL_BELOW_TIMED) {
					hour = jsonObject.optInt("hour");
					minute = jsonObject.optInt("minute");
					if (hour > 0 || minute > 0) {
						detailBuilder.append(", ");
						if (hour > 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.wait_other_hour_other_minute, hour, minute));
						} else if (hour == 1 && minute > 1) {
							detailBuilder.append(mContext.getString(R.string.wait_one_hour_other_minute, minute));
						} else if (hour > 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.wait_other_hour_one_minute, hour));
						} else if (hour == 1 && minute == 1) {
							detailBuilder.append(mContext.getString(R.string.wait_one_hour_one_minute));
						} else if (hour != 0 && minute == 0) {
							detailBuilder.append(mResources.getQuantityString(R.plurals.wait_hours, hour, hour));
						} else if (hour == 0 && minute != 0) {
							detailBuilder.append(mResources.getQuantityString(R.plurals.wait_minutes, minute, minute));
						}
					}
				}
			}

			break;
		case ZW_SW_LVL_CHANGE:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// The level-change summary goes on its own line below the node name.
			detailBuilder.append("\n");
			// A missing direction counts as "increase". Only the exact value "decrease" uses the
			// min bound; otherwise change and max are passed to the increase summary.
			boolean decrease = jsonObject.optString("direction", "increase").equals
					("decrease");
			int change = jsonObject.optInt("change");
			if (decrease) {
				detailBuilder.append(mContext.getString(R.string.decrease_summary, change,
						jsonObject.optInt("min")));
			} else {
				detailBuilder.append(mContext.getString(R.string.increase_summary, change,
						jsonObject.optInt("max")));
			}
			break;
		case ZW_SWITCH_MOM:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// startFromCurrentState takes precedence over type and shows the toggle text. The type
			// strings are compared without regard to letter case.
			boolean startFromCurrentState = jsonObject.optBoolean("startFromCurrentState");
			String momentaryType = jsonObject.optString("type");
			if (startFromCurrentState) {
				detailBuilder.append(" - ");
				detailBuilder.append(mContext.getString(R.string.relay_momentary_toggle));
			} else if (!TextUtils.isEmpty(momentaryType)) {
				detailBuilder.append(" - ");
				if (momentaryType.equalsIgnoreCase("lowhighlow")) {
					detailBuilder.append(mContext.getString(R.string.relay_momentary_on));
				} else if (momentaryType.equalsIgnoreCase("highlowhigh")) {
					detailBuilder.append(mContext.getString(R.string.relay_momentary_off));
				}
			}
			break;
		case ZW_SW_ON_OFF_TIMED:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			detailBuilder.append(", ");
			// The level selects between the two labels: 0 appends the on string, and any other
			// value the off string.
			int level = jsonObject.optInt("level");
			if (level == 0) {
				detailBuilder.append(mContext.getString(R.string.on));
			} else {
				detailBuilder.append(mContext.getString(R.string.off));
			}
			// The wait part uses the same hour/minute ladder as the timed switch-level triggers,
			// and is omitted when both are 0.
			int hours = jsonObject.optInt("hour");
			int minutes = jsonObject.optInt("minute");
			if (hours > 0 || minutes > 0) {
				detailBuilder.append(", ");
				if (hours > 1 && minutes > 1) {
					detailBuilder.append(mContext.getString(R.string.wait_other_hour_other_minute, hours, minutes));
				} else if (hours == 1 && minutes > 1) {
					detailBuilder.append(mContext.getString(R.string.wait_one_hour_other_minute, minutes));
				} else if (hours > 1 && minutes == 1) {
					detailBuilder.append(mContext.getString(R.string.wait_other_hour_one_minute, hours));
				} else if (hours == 1 && minutes == 1) {
					detailBuilder.append(mContext.getString(R.string.wait_one_hour_one_minute));
				} else if (hours != 0 && minutes == 0) {
					detailBuilder.append(mResources.getQuantityString(R.plurals.wait_hours, hours, hours));
				} else if (hours == 0 && minutes != 0) {
					detailBuilder.append(mResources.getQuantityString(R.plurals.wait_minutes, minutes, minutes));
				}
			}

			break;
		case ZW_TEMP:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// Same conversion as ZONE_TEMP: half-degree rounding for Celsius, truncation for
			// Fahrenheit.
			temperature = jsonObject.optDouble("temperature", -40);
			if (temperature > -40) {
				detailBuilder.append(" - ");
				if (mUseC) {
					temperature = ((temperature - 32) / 1.8f);
					double val = Math.round(temperature * 2) / 2.0;
					detailBuilder.append(mContext.getString(R.string.degrees_c, String.format("%2.1f", val)));
				} else {
					detailBuilder.append(mContext.getString(R.string.degrees_f, String.valueOf((int) temperature)));
				}
			}
			break;
		case ZW_TSTAT_MODE:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// The mode is resolved only when the string is non-empty, and its localized name
			// follows " - ".
			String thermostatMode = jsonObject.optString("mode");
			if (!TextUtils.isEmpty(thermostatMode)) {
				ThermostatMode mode = ThermostatMode.getFromValue(thermostatMode);
				detailBuilder.append(" - ");
				detailBuilder.append(mContext.getString(mode.getStringResourceId()));
			}
			break;
		case ZW_TSTAT_FAN_MODE:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			if (detailBuilder.length() == 0) break;

			// The fan branch reuses the thermostat mode variable. An unknown fan mode resolves to
			// null and adds nothing.
			thermostatMode = jsonObject.optString("mode");
			if (!TextUtils.isEmpty(thermostatMode)) {
				ThermostatFanMode fanMode = ThermostatFanMode.getFromValue(thermostatMode);
				if (fanMode != null) {
					detailBuilder.append(" - ");
					detailBuilder.append(mContext.getString(fanMode.getStringResourceId()));
				}
			}
			break;
		case ZW_TSTAT_SETBACK:
			// Setback and restore rows show only the node name.
			detailBuilder.append(getZwaveNodeName(jsonObject));
			break;
		case ZW_TSTAT_RESTORE:
			detailBuilder.append(getZwaveNodeName(jsonObject));
			break;
		default:
			break;
		}

		// Trimming removes any surrounding whitespace or line breaks left by the branches. An
		// empty builder hides the view, so no blank line is left.
		if (detailBuilder.length() == 0) {
			holder.mDetail.setVisibility(View.GONE);
			holder.mDetail.setText(null);
		} else {
			holder.mDetail.setText(detailBuilder.toString().trim());
			holder.mDetail.setVisibility(View.VISIBLE);
		}

		// The options control is shown only to account users. This runs only when the JSON parsed
		// and the value type was non-null.
		if (mHelixUser.isAccountUser()) {
			holder.mOptions.setVisibility(View.VISIBLE);
		} else {
			holder.mOptions.setVisibility(View.GONE);
		}
	}

	// Codes: 0 unknown, 1 door controller, 2 dimmer, 3 light, 4 lock, 5 thermostat, 6 sensor.
	private int determineDeviceType(String specificDevice, String genericDevice, String commandData) {

		// Java renders a null part as the text "null", so the empty check returns 0 only when all
		// three parts are empty strings.
		String test = genericDevice + specificDevice + commandData;
		if (TextUtils.isEmpty(test)) {
			return 0;
		}

		// The checks run on the lowercased joined text, and their order matters. "barrier" and
		// "thermostat" win over everything else, and "switchmulti" must be tested before "switch",
		// which it contains. So "SwitchMultilevel" gives 2, not 3.
		test = test.toLowerCase();
		if (test.contains("barrier")) {
			return 1;
		} else if (test.contains("thermostat")) {
			return 5;
		} else if (test.contains("switchmulti")) {
			return 2; // Treat it the same way as a dimmer
		} else if (test.contains("switch")) {
			return 3;
		} else if (test.contains("sensor")) {
			return 6;
		} else if (test.contains("lock")) {
			return 4;
		}

		return 0;
	}

	private String getZoneName(JSONObject jsonObject) {
		// An empty device id or a missing zoneNumber (default -1) gives an empty name, which makes
		// the zone branches stop early.
		if (TextUtils.isEmpty(mDeviceId)) return "";
		int zoneIndex = jsonObject.optInt("zoneNumber", -1);
		if (zoneIndex < 0) return "";
		if (zoneIndex == 255) return mContext.getString(R.string.any_zone);

		// Starts from the numbered default, so a missing row or null cursor still gives a usable
		// name such as the default text for zone 5.
		String zoneName = mContext.getString(R.string.zone_name_default, zoneIndex);
		// The zone row is addressed by path: the device id, "/zoneIndex/", then the index,
		// appended to the device-zones URI.
		Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
				mDeviceId + "/zoneIndex/" + zoneIndex);
		Cursor cursor = mResolver.query(uri, new String[]{"name"}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				zoneName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				// Names stored for Simon Connect and Alder WTP panels go through their token
				// decoders. Other device types use the stored text as is.
				if (mDeviceType == DeviceType.SIMON_CONNECT) {
					zoneName = IgmZoneTextToken.getZoneName(zoneName);
				} else if (DeviceType.isAlderWtp(mDeviceType)) {
					zoneName = WtpZoneTextToken.getZoneName(zoneName);
				}

				// If the stored or decoded name is empty, the numbered default is used again.
				if (TextUtils.isEmpty(zoneName)) {
					zoneName = mContext.getString(R.string.zone_name_default, zoneIndex);
				}
			}
			cursor.close();
		}
		return zoneName;
	}

	private String getZwaveNodeName(JSONObject jsonObject) {
		if (TextUtils.isEmpty(mDeviceId)) return "";

		// A missing nodeId defaults to -1. Together with node ids 0 and 1, it is rejected by the
		// next check.
		int zwId = jsonObject.optInt("nodeId", -1);

		// Node ids of 1 or less return "", which makes the Z-Wave branches skip their extra
		// detail. 255 is the "any Z-Wave device" label.
		if (zwId <= 1) return "";
		if (zwId == 255) return mContext.getString(R.string.any_zwave_device);

		String zwaveNodeName = "";
		boolean usesEndPoints = false;
		Cursor cursor = mResolver.query(ZWaveDevicesTable.CONTENT_URI,
				new String[]{"friendly_name", "specific_type", "generic_type", "command_data"},
				"device_id_fkey = ? AND _id = ?",
				new String[]{mDeviceId, String.valueOf(zwId)}, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final String data = cursor.getString(cursor.getColumnIndexOrThrow("command_data"));
				// command_data containing "multiChan" marks a multichannel node, and only such
				// nodes get a channel line appended.
				usesEndPoints = data.contains("multiChan");
				zwaveNodeName = cursor.getString(cursor.getColumnIndexOrThrow("friendly_name"));
				// Without a friendly name, the label comes from determineDeviceType. A code with
				// no case of its own, such as 6, falls to default and gets the unknown-type label.
				if (TextUtils.isEmpty(zwaveNodeName)) {
					final String genericType = cursor.getString(cursor.getColumnIndexOrThrow("generic_type"));
					final String specificType = cursor.getString(cursor.getColumnIndexOrThrow("specific_type"));
					int type = determineDeviceType(specificType, genericType, data);
					switch (type) {
					default:
					case 0:
						zwaveNodeName = mContext.getString(R.string.unknown_type);
						break;
					case 1:
						zwaveNodeName = mContext.getString(R.string.door_controller);
						break;
					case 2:
						zwaveNodeName = mContext.getString(R.string.dimmer);
						break;
					case 3:
						zwaveNodeName = mContext.getString(R.string.light);
						break;
					case 4:
						zwaveNodeName = mContext.getString(R.string.lock);
						break;
					case 5:
						zwaveNodeName = mContext.getString(R.string.thermostat);
						break;
					}
					// The node id is added to the type label, so a nameless dimmer node 12 becomes
					// "<dimmer> 12".
					zwaveNodeName = zwaveNodeName + " " + zwId;
				}
			}
			cursor.close();
		}

		// The channel line is added only for multichannel nodes whose member data has an endpoint.
		// Endpoint 0 is the main channel; any other value is shown as a numbered channel.
		if (usesEndPoints && jsonObject.has("endpoint")) {
			int endpoint = jsonObject.optInt("endpoint");
			zwaveNodeName += "\n" + (endpoint == 0 ? mContext.getString(R.string.main_channel) : mContext.getString(R.string.channel_number, endpoint));
		}
		return zwaveNodeName;
	}

	@Override
	public SceneMemberViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// Inflates with attachToRoot false, because the RecyclerView attaches the row itself. The
		// shared click listener goes to every holder.
		final View view = mInflater.inflate(R.layout.list_item_scene_member, parent, false);
		return new SceneMemberViewHolder(view, mListener, false);
	}
}
