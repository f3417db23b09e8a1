/*
 * Shows a sectioned list of the trouble conditions of one alarm device, read from a cursor whose
 * rows each carry an item_type column holding a string resource id. That id is the row's view
 * type, its section header text and the key that onBindViewHolder uses to choose which trouble
 * builder reads the row's 0/1 flag columns and joins their labels with ", ". On the system row a
 * fire trouble becomes a bold link that opens a confirm dialog; confirming runs sendResetCommand,
 * which shows a snackbar, starts a timeout and sends a reset request off the UI thread. mSnackbar
 * is the state shared by that request, the timeout runnable and later rebinds of the system row,
 * which swap it for a success message once fire trouble no longer qualifies for the link.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixPartitionsTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.enums.igm.IgmZoneTextToken;
import com.telvilix.enums.wtp.WtpZoneTextToken;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.HelixUser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import org.json.JSONArray;

/**
 * Also acts as the section callback for the list's item decoration, so header placement and header
 * text come from the same item_type column that drives binding.
 */
public class TroublesCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder>
   implements RecyclerSectionItemDecoration.SectionCallback
{
   private final LayoutInflater mInflater;
   private final Context        mContext;
   /**
    * Kept for the smoke detector reset, which filters partitions by this id and addresses the
    * request to it.
    */
   private final String         mDeviceId;
   /**
    * Device type and user are resolved once here; together with the user number they decide
    * whether fire trouble is shown as a resettable link.
    */
   private final DeviceType     mDeviceType;
   private final HelixUser      mHelixUser;

   /**
    * Holds the reset snackbar only while a reset is pending and is set back to null once success
    * or failure has been shown. It is read and written by the bind path, the reset path and the
    * timeout runnable, and volatile makes each write visible to the others whatever thread runs
    * them.
    */
   private volatile Snackbar mSnackbar;

   public TroublesCursorAdapter(Context context, String deviceId)
   {
      mContext = context;
      mDeviceId = deviceId;
      mDeviceType = DeviceType.determineDeviceType(deviceId);
      mHelixUser = HelixUser.getUser(deviceId);
      mInflater = LayoutInflater.from(context);
   }

   /**
    * Moves the shared cursor to the requested row as a side effect, so callers that read columns
    * afterwards see that row.
    */
   @Override
   public int getItemViewType(int position)
   {
      Cursor cursor = getCursor();
      cursor.moveToPosition(position);
      // The stored value is a string resource id such as R.string.keyfobs, so it doubles as a
      // distinct view type per section.
      return cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
   }

   /**
    * Each flag is true only when its column holds exactly 1; any other value counts as clear. The
    * labels follow a fixed order (AC failure, sequence sync, low battery, supervisory, tamper),
    * and an empty builder means no trouble.
    */
   private CharSequence getKeyfobTrouble(Cursor cursor)
   {
      StringBuilder trouble = new StringBuilder();

      boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
      boolean lowBatt = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;
      boolean seqSync = cursor.getInt(cursor.getColumnIndexOrThrow("fob_seq_sync")) == 1;
      boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;
      boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

      if (acFail)
      {
         trouble.append(mContext.getString(R.string.trouble_ac_failure));
      }

      if (seqSync)
      {
         // A separator is added only when a label is already present, so one flag gives "A" and
         // two flags give "A, B" with no leading or trailing comma.
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_seq_sync));
      }

      if (lowBatt)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_low_battery));
      }

      if (supervisory)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_supervisory));
      }

      if (tamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_tamper));
      }

      return trouble;
   }

   /**
    * Same joining rule as the keyfob builder, but reads the seq_sync column instead of
    * fob_seq_sync and adds a keystroke tamper label between supervisory and tamper.
    */
   private CharSequence getMobileDeviceTrouble(Cursor cursor)
   {
      StringBuilder trouble = new StringBuilder();

      boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
      boolean keyTamper = cursor.getInt(cursor.getColumnIndexOrThrow("key_tamper")) == 1;
      boolean lowBatt = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;
      boolean seqSync = cursor.getInt(cursor.getColumnIndexOrThrow("seq_sync")) == 1;
      boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;
      boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

      if (acFail)
      {
         trouble.append(mContext.getString(R.string.trouble_ac_failure));
      }

      if (seqSync)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_seq_sync));
      }

      if (lowBatt)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_low_battery));
      }

      if (supervisory)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_supervisory));
      }

      if (keyTamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_keystroke_tamper));
      }

      if (tamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_tamper));
      }

      return trouble;
   }

   /**
    * Same order as the keyfob builder; only the sequence sync column name differs,
    * pin_pad_seq_sync.
    */
   private CharSequence getPinpadTrouble(Cursor cursor)
   {
      StringBuilder trouble = new StringBuilder();

      boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
      boolean lowBatt = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;
      boolean seqSync = cursor.getInt(cursor.getColumnIndexOrThrow("pin_pad_seq_sync")) == 1;
      boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;
      boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

      if (acFail)
      {
         trouble.append(mContext.getString(R.string.trouble_ac_failure));
      }

      if (seqSync)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_seq_sync));
      }

      if (lowBatt)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_low_battery));
      }

      if (supervisory)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_supervisory));
      }

      if (tamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_tamper));
      }

      return trouble;
   }

   /**
    * Resolves the row's item_type resource id to text, so every row in a section produces the same
    * header.
    */
   @Override
   public CharSequence getSectionHeader(int position)
   {
      return mContext.getString(getItemViewType(position));
   }

   /**
    * Two pairs of flags collapse into one label each: panel or siren sequence sync gives a single
    * sync label, and receiver or siren supervision failure gives a single supervisory label. With
    * both sync flags set and nothing else, the result is just that one sync label.
    */
   private CharSequence getSirenTrouble(Cursor cursor)
   {
      StringBuilder trouble = new StringBuilder();

      boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
      boolean panelSeqSync = cursor.getInt(cursor.getColumnIndexOrThrow("panel_seq_sync")) == 1;
      boolean sirenSeqSync = cursor.getInt(cursor.getColumnIndexOrThrow("siren_seq_sync")) == 1;
      boolean lowBatt = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;
      boolean receiverSupFail = cursor.getInt(cursor.getColumnIndexOrThrow("receiver_sup_fail")) == 1;
      boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;
      boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

      if (acFail)
      {
         trouble.append(mContext.getString(R.string.trouble_ac_failure));
      }

      if (panelSeqSync || sirenSeqSync)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_seq_sync));
      }

      if (lowBatt)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_low_battery));
      }
      if (receiverSupFail || supervisory)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_zone_supervisory));
      }

      if (tamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(mContext.getString(R.string.trouble_zone_tamper));
      }

      return trouble;
   }

   /**
    * Joins the set panel flags with ", " in a fixed order. The result is empty if none are set.
    * The result is spannable so the fire label can carry a link.
    */
   private CharSequence getSystemTroubles(Cursor cursor)
   {
      // A SpannableStringBuilder rather than a StringBuilder so spans added at the end survive
      // being returned and concatenated in onBindViewHolder.
      final SpannableStringBuilder trouble = new SpannableStringBuilder();

      boolean acFailure = cursor.getInt(cursor.getColumnIndexOrThrow("ac_failure")) == 1;
      boolean coverTamper = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_panel_cover_tamper")) == 1;
      boolean wallTamper = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_panel_wall_tamper")) == 1;
      boolean busTypeTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("bus_type_trouble")) == 1;
      boolean cellInterfTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("cell_interf_trouble")) == 1;
      boolean csCommFail = cursor.getInt(cursor.getColumnIndexOrThrow("cs_comm_fail")) == 1;
      boolean daughterBrdTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("daughter_brd_trouble")) == 1;
      boolean dealerCodeOutOfSync = cursor.getInt(cursor.getColumnIndexOrThrow("dealer_code_out_of_sync")) == 1;
      boolean expansionSlot1Trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_1_trouble")) == 1;
      boolean expansionSlot2Trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_2_trouble")) == 1;

      boolean expansionSlot3Trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_3_trouble")) == 1;
      boolean helipadTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("helipad_trouble")) == 1;
      boolean localSecurityAppDeviceTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("local_security_app_device_trouble")) == 1;
      boolean lowBattery = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery")) == 1;
      boolean lowBatteryShutdown = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_shutdown")) == 1;
      boolean lowPowerMode = cursor.getInt(cursor.getColumnIndexOrThrow("low_power_mode")) == 1;
      boolean masterCodeOutOfSync = cursor.getInt(cursor.getColumnIndexOrThrow("master_code_out_of_sync")) == 1;
      boolean missingBattery = cursor.getInt(cursor.getColumnIndexOrThrow("missing_battery")) == 1;
      boolean mobileDevTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("mobile_dev_trouble")) == 1;

      boolean onboardEthernetTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("onboard_ethernet_trouble")) == 1;
      boolean panelGenericTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("panel_generic_trouble")) == 1;
      boolean powerBoostFailed = cursor.getInt(cursor.getColumnIndexOrThrow("power_boost_failed")) == 1;
      boolean receiverJam = cursor.getInt(cursor.getColumnIndexOrThrow("receiver_jam")) == 1;
      boolean serverCommFail = cursor.getInt(cursor.getColumnIndexOrThrow("server_comm_fail")) == 1;
      boolean fireTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("fire_trouble")) == 1;

      boolean hardwireTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("hardwire_trouble")) == 1;
      boolean keyfobTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("keyfob_trouble")) == 1;
      boolean keypadLockout = cursor.getInt(cursor.getColumnIndexOrThrow("keypad_lockout")) == 1;
      boolean keystrokeTamper = cursor.getInt(cursor.getColumnIndexOrThrow("keystroke_tamper")) == 1;
      boolean lowBattZones = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt_zones")) == 1;
      boolean pinpadTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("pinpad_trouble")) == 1;
      boolean sirenTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("siren_trouble")) == 1;
      boolean supervisoryZones = cursor.getInt(cursor.getColumnIndexOrThrow("supervisory_zones")) == 1;
      boolean tamperZones = cursor.getInt(cursor.getColumnIndexOrThrow("tamper_zones")) == 1;
      boolean troubleZones = cursor.getInt(cursor.getColumnIndexOrThrow("trouble_zones")) == 1;

      if (acFailure)
      {
         // Always empty at this point since AC failure is the first label, but the check keeps
         // every block alike so they can be reordered.
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_ac_failure));
      }

      if (coverTamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_cover_tamper));
      }

      if (wallTamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_wall_tamper));
      }

      if (busTypeTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_bus_module));
      }

      if (cellInterfTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_cell_interf));
      }

      if (csCommFail)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_cs_comm_failure));
      }

      if (daughterBrdTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_daught_board));
      }

      if (dealerCodeOutOfSync)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_dealer_code));
      }

      if (expansionSlot1Trouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_exp_slot_1));
      }

      if (expansionSlot2Trouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_exp_slot_2));
      }

      if (expansionSlot3Trouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_exp_slot_3));
      }

      if (helipadTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_helipad));
      }

      if (localSecurityAppDeviceTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_local_security_app_device));
      }

      // The battery flags form a priority chain: only the first set one of missing, low battery
      // shutdown, low power mode and low battery is shown. With both missing_battery and
      // low_battery set, only the missing battery label appears.
      if (missingBattery)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_battery_missing));
      }
      else if (lowBatteryShutdown)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_low_battery_shutdown));
      }
      else if (lowPowerMode)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_low_power_mode));
      }
      else if (lowBattery)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_battery_low));
      }

      if (masterCodeOutOfSync)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_master_code));
      }

      if (mobileDevTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_mobile_code));
      }

      if (onboardEthernetTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_onboard_ethernet));
      }

      if (panelGenericTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_generic));
      }

      if (powerBoostFailed)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_power_boost));
      }

      if (receiverJam)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_receiver_jam));
      }

      if (serverCommFail)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_server_comm_failure));
      }

      if (keypadLockout)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_keypads_locked_out));
      }

      // Fire trouble is listed only for these two device types and only when the user has a number
      // above -1; the same three-part test gates the link below and the movement method in
      // onBindViewHolder, and all three must stay in step or the span and its click handling drift
      // apart.
      if (fireTrouble && (mDeviceType == DeviceType.BAT_CONNECT || mDeviceType == DeviceType.HYBRID)
          && mHelixUser.getUserNumber() > -1)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_fire));
      }
      // Show the success if we have a snackbar, in its place: a row being bound has no parent yet
      else if (mSnackbar != null)
      {
         // Reuses the pending snackbar's view as the anchor and replaces it with a success
         // message; clearing the field afterwards also stops the timeout runnable from turning it
         // into a failure.
         mSnackbar = StyledSnackbar.make(mSnackbar.getView(), R.string.smoke_detector_reset_successful,
                                         Snackbar.LENGTH_LONG);
         mSnackbar.show();
         mSnackbar = null;
      }

      if (hardwireTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_alarm_panel_hardwire));
      }

      if (keyfobTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_keyfob));
      }

      if (keystrokeTamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_keystroke_tamper));
      }

      // Zone-level flags are gathered into one parenthesised group appended as a single entry. The
      // first set flag opens the parenthesis, and each later one is joined with ", ".
      StringBuilder zones = new StringBuilder();

      if (troubleZones)
      {
         zones.append("(");
         zones.append(mContext.getString(R.string.zones));
      }

      if (supervisoryZones)
      {
         if (zones.length() > 0)
         {
            zones.append(", ");
         }
         else
         {
            zones.append("(");
         }
         zones.append(mContext.getString(R.string.trouble_zone_supervisory));
      }

      if (lowBattZones)
      {
         if (zones.length() > 0)
         {
            zones.append(", ");
         }
         else
         {
            zones.append("(");
         }

         zones.append(mContext.getString(R.string.trouble_zone_low_battery));
      }

      if (tamperZones)
      {
         if (zones.length() > 0)
         {
            zones.append(", ");
         }
         else
         {
            zones.append("(");
         }
         zones.append(mContext.getString(R.string.trouble_zone_tamper));
      }
      // Closes the group and prefixes the zones label and a space. With supervisory and tamper
      // zones set, the group becomes "(supervisory, tamper)" and then "<zones label> (supervisory,
      // tamper)" before joining the other labels.
      if (zones.length() > 0)
      {
         zones.append(")");
         zones.insert(0, " ");
         zones.insert(0, mContext.getString(R.string.zones));

         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }

         trouble.append(zones.toString());
      }

      if (pinpadTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_pinpad));
      }

      if (sirenTrouble)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_siren));
      }

      // Make the fire trouble text a bold link that offers a smoke detector reset
      if (fireTrouble && (mDeviceType == DeviceType.BAT_CONNECT || mDeviceType == DeviceType.HYBRID)
          && mHelixUser.getUserNumber() > -1)
      {
         // Clicking the span passes the tapped TextView on, which later anchors the reset
         // snackbar.
         ClickableSpan clickableSpan = new ClickableSpan()
         {
            @Override
            public void onClick(View widget)
            {
               showResetConfirm(widget);
            }
         };

         StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

         final String troubleStr = trouble.toString();
         final String fireString = mContext.getString(R.string.trouble_fire);
         // Finds the first occurrence of the fire label in the finished text; the test above
         // matches the one that appended it, so the label is present. Spans are applied last
         // because positions are final only once every label has been appended.
         int i = troubleStr.indexOf(fireString);
         // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is later inserted at
         // either edge.
         trouble.setSpan(clickableSpan, i, i + fireString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         trouble.setSpan(styleSpan, i, i + fireString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      return trouble;
   }

   /**
    * Labels are joined in this order: general, low battery, end-of-line, malfunction, supervisory,
    * tamper. Unlike the device builders there is no AC failure label.
    */
   private CharSequence getZoneTrouble(Cursor cursor)
   {
      StringBuilder trouble = new StringBuilder();

      boolean eol = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_eol_trouble")) == 1;
      boolean general = cursor.getInt(cursor.getColumnIndexOrThrow("general_trouble")) == 1;
      boolean lowBatt = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_trouble")) == 1;
      boolean malfunction = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_malfunction_trouble")) == 1;
      boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("supervisory_trouble")) == 1;
      boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

      if (general)
      {
         trouble.append(mContext.getString(R.string.zone_general_trouble));
      }

      if (lowBatt)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_zone_low_battery));
      }

      if (eol)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.zone_eol));
      }

      if (malfunction)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.zone_malf));
      }

      if (supervisory)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_zone_supervisory));
      }

      if (tamper)
      {
         if (trouble.length() > 0)
         {
            trouble.append(", ");
         }
         trouble.append(mContext.getString(R.string.trouble_zone_tamper));
      }

      return trouble;
   }

   /**
    * A row starts a section when its item_type differs from the row before it. So, for item types
    * system, zones, zones, the rows at 0 and 1 are sections and row 2 is not.
    */
   @Override
   public boolean isSection(int position)
   {
      boolean isSection = false;

      // The first row always starts a section without touching the cursor, so a list with one row
      // still gets a header.
      if (position == 0)
      {
         isSection = true;
      }
      else
      {
         Cursor cursor = getCursor();
         // A null cursor or a position it cannot reach yields false, not an exception.
         if (cursor != null && cursor.moveToPosition(position))
         {
            int thisItemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
            // Leaves the cursor on the previous row; later code that reads columns repositions it
            // first, as getItemViewType does.
            cursor.moveToPosition(position - 1);
            isSection = thisItemType != cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
         }
      }

      return isSection;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor)
   {
      TroubleViewHolder holder = (TroubleViewHolder) viewHolder;
      CharSequence trouble = null;
      String hardwareId = "";
      String name = "";

      // Rows are recycled, so the link movement method is cleared first and then set again only on
      // a system row with a live fire link; otherwise a reused view could keep taking taps meant
      // for links.
      holder.mTrouble.setMovementMethod(null);
      // getItemViewType moves the cursor to the row being bound, so the column reads below see the
      // same row.
      final int itemType = getItemViewType(cursor.getPosition());
      if (itemType == R.string.system)
      {
         hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("mac_address"));
         name = cursor.getString(cursor.getColumnIndexOrThrow("panel_name"));
         // A panel with no stored name falls back to the JSON name of its sub-panel type, derived
         // from the device id.
         if (TextUtils.isEmpty(name))
         {
            SubPanelType type = SubPanelType.determineSubPanelType(mDeviceId);
            name = type.getJsonString();
         }
         holder.mName.setText(mContext.getString(R.string.name_field, name));
         holder.mName.setVisibility(View.VISIBLE);
         holder.mHardwareId.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
         trouble = getSystemTroubles(cursor);

         boolean fireTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("fire_trouble")) == 1;
         if (fireTrouble && (mDeviceType == DeviceType.BAT_CONNECT || mDeviceType == DeviceType.HYBRID)
             && mHelixUser.getUserNumber() > -1)
         {
            // Without a movement method the TextView does not send taps to the ClickableSpan, so
            // the fire link would not open the reset dialog.
            holder.mTrouble.setMovementMethod(LinkMovementMethod.getInstance());
         }
      }
      else if (itemType == R.string.keypads || itemType == R.string.touchpads || itemType == R.string.bt_sirens)
      {
         // These three types share the mobile device columns and builder; they differ only in the
         // fallback name used when the stored name is empty.
         hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
         name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
         if (TextUtils.isEmpty(name))
         {
            int index = cursor.getInt(cursor.getColumnIndexOrThrow("mob_dev_index"));
            if (itemType == R.string.keypads)
            {
               // Stored indices count from zero, so index 0 is shown as number 1.
               name = mContext.getString(R.string.unknown_keypad, String.valueOf(index + 1));
            }
            else if (itemType == R.string.touchpads)
            {
               name = mContext.getString(R.string.unknown_touchpad, String.valueOf(index + 1));
            }
            else
            {
               name = mContext.getString(R.string.unknown_bt_siren, String.valueOf(index + 1));
            }
         }
         trouble = getMobileDeviceTrouble(cursor);
      }
      else if (itemType == R.string.keyfobs)
      {
         hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("_id_hex"));
         name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
         // The stored name is translated first so that a name that becomes empty after translation
         // still gets the numbered fallback below.
         if (DeviceType.isAlderWtp(mDeviceType))
         {
            name = WtpZoneTextToken.getZoneName(name);
         }
         if (TextUtils.isEmpty(name))
         {
            int index = cursor.getInt(cursor.getColumnIndexOrThrow("fob_index"));
            name = mContext.getString(R.string.unknown_keyfob, String.valueOf(index + 1));
         }
         trouble = getKeyfobTrouble(cursor);
      }
      else if (itemType == R.string.pinpads)
      {
         // Pinpads and sirens have no name column here; the label is always built from their
         // index.
         hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("_id_hex"));
         int index = cursor.getInt(cursor.getColumnIndexOrThrow("pin_pad_index"));
         name = mContext.getString(R.string.unknown_pinpad, String.valueOf(index + 1));
         trouble = getPinpadTrouble(cursor);
      }
      else if (itemType == R.string.sirens)
      {
         hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("_id_hex"));
         int index = cursor.getInt(cursor.getColumnIndexOrThrow("siren_index"));
         name = mContext.getString(R.string.unknown_siren, String.valueOf(index + 1));
         trouble = getSirenTrouble(cursor);
      }
      else if (itemType == R.string.zones)
      {
         hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("_id_hex"));
         name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
         // Zone names go through the translator that matches the panel family; other device types
         // show the stored name as it is.
         if (mDeviceType == DeviceType.SIMON_CONNECT)
         {
            name = IgmZoneTextToken.getZoneName(name);
         }
         else if (DeviceType.isAlderWtp(mDeviceType))
         {
            name = WtpZoneTextToken.getZoneName(name);
         }

         if (TextUtils.isEmpty(name))
         {
            int index = cursor.getInt(cursor.getColumnIndexOrThrow("zone_index"));
            // Unlike the other fallbacks, the number is passed as an int, so the format string
            // must take an integer argument.
            name = mContext.getString(R.string.zone_name_default, index + 1);
         }
         trouble = getZoneTrouble(cursor);
      }

      // Sets the name for every branch; an item type that matches no branch shows empty name and
      // hardware id fields.
      holder.mName.setText(mContext.getString(R.string.name_field, name));
      holder.mHardwareId.setText(mContext.getString(R.string.hardware_id, hardwareId));
      // Concatenated rather than formatted, which would drop the fire link's spans.
      holder.mTrouble.setText(TextUtils.concat(mContext.getString(R.string.trouble, ""), trouble));
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // All item types share one layout; inflating against the parent without attaching it gives
      // the row correct layout params while leaving attachment to the RecyclerView.
      View view = mInflater.inflate(R.layout.list_item_helix_trouble, parent, false);
      return new TroubleViewHolder(view);
   }

   /**
    * The snackbar is shown and the timeout is started before the request is queued, so a failure
    * message still appears if the request never gets an answer. Success is not seen here: it shows
    * only when the system row is rebound without a qualifying fire trouble while mSnackbar is
    * still set.
    */
   private void sendResetCommand(View view)
   {
      mSnackbar = StyledSnackbar.make(view, R.string.resetting_smoke_detectors, Snackbar.LENGTH_INDEFINITE);
      mSnackbar.show();
      // Report a failure if no successful update arrives in time
      mSnackRunner.executeSingular(30000L);

      // The content query and the socket request run on the shared executor, off the click handler
      // that called this.
      App.sMainExecutor.execute(() -> {
         Cursor cursor = App.getInstance().getContentResolver().query(HelixPartitionsTable.CONTENT_URI,
                                                                      new String[]{"partition_index"},
                                                                      "device_id_fkey = ? AND fire_trouble = 1",
                                                                      new String[]{
                                                                         mDeviceId}, "partition_index");

         // One entry per partition. Each index read must lie in 0 to 7 to fit the array, and
         // partitions without fire trouble stay false.
         boolean partitions[] = new boolean[8];
         if (cursor != null)
         {
            if (cursor.moveToFirst())
            {
               do
               {
                  int i = cursor.getInt(cursor.getColumnIndexOrThrow("partition_index"));
                  // The query returns only this device's partitions with fire_trouble set to 1,
                  // so, for example, partitions 0 and 2 give true at indices 0 and 2.
                  partitions[i] = true;
               }
               while (cursor.moveToNext());
            }
            // Closed whether or not it had rows; a null cursor leaves every partition false.
            cursor.close();
         }

         // The user is looked up again here instead of reusing mHelixUser, so the number sent is
         // the one current when the request runs.
         HelixUser user = HelixUser.getUser(mDeviceId);

         try
         {
            // Turns the flags into a JSON array of eight booleans, such as
            // [true,false,true,false,false,false,false,false] for the example above.
            JSONArray groups = new JSONArray(partitions);
            SharedWebSocket.getInstance().requestSensorReset(mDeviceId, user.getUserNumber(), groups);
         }
         catch (Exception e)
         {
            // Any failure building or sending the request is only printed; the pending snackbar
            // then waits for the timeout to report failure.
            e.printStackTrace();
         }
      });
   }

   /**
    * The dialog cannot be dismissed by back or an outside touch, so the user must choose reset or
    * cancel explicitly. The tapped view is passed through so the snackbar attaches to the same
    * screen.
    */
   private void showResetConfirm(final View view)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setTitle(R.string.smoke_detector_reset);
      builder.setMessage(R.string.smoke_detector_reset_message);
      builder.setCancelable(false);
      builder.setNegativeButton(android.R.string.cancel, null);
      builder.setPositiveButton(R.string.reset, (dialog, which) -> sendResetCommand(view));

      AlertDialog dialog = builder.create();
      // Branding is applied in the show listener because the dialog's buttons exist only once it
      // has been shown.
      dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));

      dialog.show();
   }

   /**
    * Runs when the reset timeout expires. If a success rebind has already cleared mSnackbar it
    * does nothing; otherwise it rewrites the pending snackbar into a failure with a retry action
    * and clears the field.
    */
   private final HandledRunnable mSnackRunner = new HandledRunnable()
   {
      @Override
      public void run()
      {
         if (mSnackbar != null)
         {
            mSnackbar.setText(R.string.smoke_detector_reset_failed);
            // Retry starts the whole reset again with the snackbar's view as anchor, which sets a
            // new pending snackbar and restarts the timeout.
            mSnackbar.setAction(R.string.retry, view -> sendResetCommand(view));
            mSnackbar.show();
            mSnackbar = null;
         }
      }
   };

   /**
    * Caches the three text views of a row so binding does not search the layout again for each
    * bind.
    */
   private static final class TroubleViewHolder extends RecyclerView.ViewHolder
   {
      final TextView mName;
      final TextView mHardwareId;
      final TextView mTrouble;

      TroubleViewHolder(View itemView)
      {
         super(itemView);

         mName = itemView.findViewById(R.id.name);
         mHardwareId = itemView.findViewById(R.id.hardware_id);
         mTrouble = itemView.findViewById(R.id.trouble);
      }
   }
}
