/*
 * Edits one panel user's PIN, key fob and rights (master, zone bypass, arming levels 1 to 8) for
 * one device partition, reading and writing through the app's content provider. onViewCreated
 * binds the views and then calls four loaders in a fixed order. loadPanelData sets the PIN length
 * limit, which level rows show and whether editing is allowed. loadKeyFobInfo fills the fob
 * picker, then loadHelixUserInfo selects the stored fob, fills the switches and takes the
 * InitialState snapshot, and loadPinData gathers other users' PINs. adjustButtons compares the
 * controls with that snapshot to gate Save and the back guard. Demo mode saves and validates
 * locally; otherwise SaveTask and ValidatePinTask call a remote request and mirror a successful
 * save into the provider.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixUserConfigurationsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.DeviceUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * One fragment serves as the listener for its buttons, switches, PIN text and fob picker, so every
 * callback below shares the same field state.
 */
public class UserOptionsFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,
		TextWatcher,
		AdapterView.OnItemSelectedListener
{
    private static final String TAG = "UserOptionsFragment";
    
    /**
     * Opens the editor on partition 0.
     */
    public static UserOptionsFragment newInstance(String deviceId, String userId,
			String parentId, boolean isNewMaster)
    {
    	return newInstance(deviceId, 0, userId, parentId, isNewMaster);
    }

	/**
	 * Packs the arguments under the keys that onCreate reads back; a fragment made without this
	 * method has no arguments, and onCreate then throws.
	 */
	public static UserOptionsFragment newInstance(String deviceId, int partition,
			String userId, String parentId, boolean isNewMaster)
    {
        Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_PARTITION", partition);
        args.putString("EXTRA_USER_ID", userId);
        args.putString("EXTRA_PARENT_ID", parentId);
        args.putBoolean("isNewMaster", isNewMaster);

        UserOptionsFragment fragment = new UserOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Created disabled; adjustButtons enables it only while there are unsaved edits, so Back then
	 * asks before leaving instead of closing at once.
	 */
	private final OnBackPressedCallback mBackHandler = new OnBackPressedCallback(false)
	{
		@Override
		public void handleOnBackPressed()
		{
			showAbandon();
		}
	};

	/**
	 * Control values captured at the end of loadHelixUserInfo; adjustButtons treats any difference
	 * from them as an edit.
	 */
	private final InitialState mInitialState = new InitialState();
	/**
	 * Backing list of the fob picker; once loaded, position 0 holds the "None" entry with fob
	 * number 0.
	 */
	private final ArrayList<KeyfobItem> mPickerList = new ArrayList<>();
	/**
	 * Decrypted PINs of the device's other users, used only by the demo-mode prefix check in
	 * onClick.
	 */
	private final HashSet<String> mPins = new HashSet<>();

	private TextInputLayout mPinBoxWrapper;
	private CustomEditText mPinBox;
	private ArrayAdapter<KeyfobItem> mKeyfobAdapter;
	private SwitchCompat mIsMaster;
	private SwitchCompat mCanBypass;
	private SwitchCompat mCanArmLevel1;
	private SwitchCompat mCanArmLevel2;
	private SwitchCompat mCanArmLevel3;
	private SwitchCompat mCanArmLevel4;
	private SwitchCompat mCanArmLevel5;
	private SwitchCompat mCanArmLevel6;
	private SwitchCompat mCanArmLevel7;
	private SwitchCompat mCanArmLevel8;

	private Button mSave;
	private Button mValidate;

	private DeviceType mDeviceType;
	/**
	 * Indefinite notice shown when editing is not allowed; kept so that a later load does not
	 * stack a second copy.
	 */
	private Snackbar mSnackbar;
	/**
	 * Non-null once the PIN length limit has been appended to the PIN box filters; loadPanelData
	 * returns early when it is already set.
	 */
	private InputFilter.LengthFilter mLengthFilter;
	private InputMethodManager mImm;
	private TableLayout mKeyfobLayout;
	private TableRow mMasterRow;

	private DeviceUser mDeviceUser;
	private TableRow mCanBypassRow;
	private TextView mCanArmLevel5Label;
	private TextView mCanArmLevel4Label;
	private TextView mCanArmLevel3Label;
	private TextView mCanArmLevel2Label;
	private TextView mCanArmLevel1Label;
	private TextView mCanArmLevel6Label;
	private TextView mCanArmLevel7Label;
	private TextView mCanArmLevel8Label;

	protected String mDeviceId;
	private String mUserId;
	private int mPartition;
	private String mParentId;
	private boolean mNewMaster;

	/**
	 * True while the PIN or any control differs from the loaded state; drives Save, Cancel and the
	 * back guard.
	 */
	private boolean mEdited;

	private Spinner mKeyfobPicker;
	private TableRow mCanArmLevel1Row;
	private TableRow mCanArmLevel2Row;
	private TableRow mCanArmLevel3Row;
	private TableRow mCanArmLevel4Row;
	private TableRow mCanArmLevel5Row;
	private TableRow mCanArmLevel6Row;
	private TableRow mCanArmLevel7Row;
	private TableRow mCanArmLevel8Row;

	/**
	 * Row id of the loaded user, sent with the remote update in SaveTask.
	 */
	private String mHelixUserId;
	/**
	 * Decrypted PIN from the stored row, or null when the row has none; mPin holds the text
	 * currently in the box.
	 */
	private String mStoredPin;
	private String mPin;

	/**
	 * Longest PIN accepted; starts at 4 and is raised from the panel's max_code_length, never
	 * below 4.
	 */
	private int mMaxCodeLength = 4;

	/**
	 * Reads the launch arguments and resolves the DeviceUser whose panel user index is used as
	 * user_number in every query and update below.
	 */
	@Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null)
        {
        	throw new RuntimeException("Missing bundle, use instance method.");
        }
        mDeviceId = args.getString("EXTRA_DEVICE_ID");
        mUserId = args.getString("EXTRA_USER_ID");
        mPartition = args.getInt("EXTRA_PARTITION", 0);
        mParentId = args.getString("EXTRA_PARENT_ID");
        mNewMaster = args.getBoolean("isNewMaster", false);

        mDeviceUser = DeviceUser.getDeviceUser(mDeviceId, mUserId);
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_user_options, container, false);
	}

	/**
	 * Wires the views, picks the PIN hint by device type and loads all data; the back callback is
	 * tied to the view lifecycle, so it is removed with the view.
	 */
	@Override
	public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState)
	{
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), mBackHandler);
        mPinBoxWrapper = rootView.findViewById(R.id.pin_box_wrapper);
        mPinBox = mPinBoxWrapper.findViewById(R.id.user_pin);
        mKeyfobPicker = rootView.findViewById(R.id.user_fob);
        mKeyfobLayout = rootView.findViewById(R.id.keyfob_row);
        mKeyfobAdapter = new ArrayAdapter<>(getActivity(),
        		android.R.layout.simple_spinner_item, mPickerList);
        mKeyfobAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mKeyfobPicker.setAdapter(mKeyfobAdapter);
        // The selection listener is attached only on the first touch, so selections made by code
        // during loading do not reach onItemSelected; returning false lets the spinner handle the
        // touch as usual.
        mKeyfobPicker.setOnTouchListener((v, event) ->
		{
			mKeyfobPicker.setOnItemSelectedListener(this);
			return false;
		});
        mIsMaster = rootView.findViewById(R.id.master_user);
        mMasterRow = rootView.findViewById(R.id.master_user_row);
        mCanBypass = rootView.findViewById(R.id.can_bypass);
        mCanBypassRow = rootView.findViewById(R.id.can_bypass_row);
        mCanArmLevel1Row = rootView.findViewById(R.id.can_arm_level_1_row);
        mCanArmLevel2Row = rootView.findViewById(R.id.can_arm_level_2_row);
        mCanArmLevel3Row = rootView.findViewById(R.id.can_arm_level_3_row);
        mCanArmLevel4Row = rootView.findViewById(R.id.can_arm_level_4_row);
        mCanArmLevel5Row = rootView.findViewById(R.id.can_arm_level_5_row);
        mCanArmLevel6Row = rootView.findViewById(R.id.can_arm_level_6_row);
        mCanArmLevel7Row = rootView.findViewById(R.id.can_arm_level_7_row);
        mCanArmLevel8Row = rootView.findViewById(R.id.can_arm_level_8_row);
        mCanArmLevel1Label = rootView.findViewById(R.id.can_arm_level_1_label);
        mCanArmLevel2Label = rootView.findViewById(R.id.can_arm_level_2_label);
        mCanArmLevel3Label = rootView.findViewById(R.id.can_arm_level_3_label);
        mCanArmLevel4Label = rootView.findViewById(R.id.can_arm_level_4_label);
        mCanArmLevel5Label = rootView.findViewById(R.id.can_arm_level_5_label);
        mCanArmLevel6Label = rootView.findViewById(R.id.can_arm_level_6_label);
        mCanArmLevel7Label = rootView.findViewById(R.id.can_arm_level_7_label);
        mCanArmLevel8Label = rootView.findViewById(R.id.can_arm_level_8_label);
        mCanArmLevel1 = rootView.findViewById(R.id.can_arm_level_1);
        mCanArmLevel2 = rootView.findViewById(R.id.can_arm_level_2);
        mCanArmLevel3 = rootView.findViewById(R.id.can_arm_level_3);
        mCanArmLevel4 = rootView.findViewById(R.id.can_arm_level_4);
        mCanArmLevel5 = rootView.findViewById(R.id.can_arm_level_5);
        mCanArmLevel6 = rootView.findViewById(R.id.can_arm_level_6);
        mCanArmLevel7 = rootView.findViewById(R.id.can_arm_level_7);
        mCanArmLevel8 = rootView.findViewById(R.id.can_arm_level_8);

        // The fob row stays visible for a single device type.
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
        if (mDeviceType != DeviceType.CONNECT_PLUS)
        {
        	rootView.findViewById(R.id.keyfob_row).setVisibility(View.GONE);
        }
        // For these device types a PIN is required unless the sub-panel is a key switch; for every
        // other type it is optional.
        if (mDeviceType == DeviceType.SIMON_CONNECT || mDeviceType == DeviceType.BAT_CONNECT ||
				DeviceType.isAlderWtp(mDeviceType))
		{
			SubPanelType subPanelType = SubPanelType.determineSubPanelType(mDeviceId);
			if (SubPanelType.isKeySwitch(subPanelType))
			{
				mPinBoxWrapper.setHint(getString(R.string.pin_optional));
			}
			else
			{
				mPinBoxWrapper.setHint(getString(R.string.pin_required));
			}
		}
		else
		{
			mPinBoxWrapper.setHint(getString(R.string.pin_optional));
		}
        Button cancel = rootView.findViewById(R.id.options_cancel);
        cancel.setOnClickListener(this);
        mSave = rootView.findViewById(R.id.options_save);
        mSave.setOnClickListener(this);
        mValidate = rootView.findViewById(R.id.validate_pin);
        mValidate.setOnClickListener(this);
        mImm = (InputMethodManager) getActivity()
        		.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Order matters: panel data sets the length filter and enabled state first, and the fob
        // list must exist before loadHelixUserInfo looks up the stored fob in it.
        loadPanelData();
        loadKeyFobInfo();
        loadHelixUserInfo();
        loadPinData();
	}

	/**
	 * Allows Save whenever no PIN check is pending; unlike adjustButtons it does not consult
	 * mEdited.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		mSave.setEnabled(!mValidate.isEnabled());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Relabels the switch, then applies the master cascade: turning master on checks bypass and
	 * levels 1 to 5, and turning it off clears only bypass and level 5. Each setChecked re-enters
	 * this method for that switch, which relabels it, before adjustButtons recomputes Save.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		syncState(buttonView, isChecked);
		if (buttonView.getId() == R.id.master_user)
		{
			if (isChecked)
			{
				mCanBypass.setChecked(true);
				mCanArmLevel1.setChecked(true);
				mCanArmLevel2.setChecked(true);
				mCanArmLevel3.setChecked(true);
				mCanArmLevel4.setChecked(true);
				mCanArmLevel5.setChecked(true);
			}
			else
			{
				mCanBypass.setChecked(false);
				mCanArmLevel5.setChecked(false);
			}
		}
		adjustButtons();
	}

	/**
	 * A non-empty PIN that differs from the stored one enables Validate, which blocks Save until
	 * the check passes. For example, stored "1234" and typed "12345" enable Validate, and typing
	 * back "1234" disables it again.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		mPin = s.toString();
		mValidate.setEnabled(!TextUtils.isEmpty(mPin) && !mPin.equals(mStoredPin));
		mPinBoxWrapper.setError(null);
		adjustButtons();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	/**
	 * Recomputes mEdited from the PIN and every control, then gates Save and the back guard.
	 */
	private void adjustButtons()
	{
		// When exactly one of the two PINs is empty (say stored null, typed "7"), the PIN has
		// changed; when both are set they are compared; when both are empty mEdited keeps its
		// previous value before the control checks are ORed in.
		if (TextUtils.isEmpty(mPin) ^ TextUtils.isEmpty(mStoredPin))
		{
			mEdited = true;
		}
		else if (!TextUtils.isEmpty(mPin))
		{
			mEdited = !mPin.equals(mStoredPin);
		}
		mEdited |= mIsMaster.isChecked() != mInitialState.isMaster
				|| mCanBypass.isChecked() != mInitialState.canBypass
				|| mCanArmLevel1.isChecked() != mInitialState.canLevel1
				|| mCanArmLevel1.isChecked() != mInitialState.canLevel1
				|| mCanArmLevel2.isChecked() != mInitialState.canLevel2
				|| mCanArmLevel3.isChecked() != mInitialState.canLevel3
				|| mCanArmLevel4.isChecked() != mInitialState.canLevel4
				|| mCanArmLevel5.isChecked() != mInitialState.canLevel5
				|| mCanArmLevel6.isChecked() != mInitialState.canLevel6
				|| mCanArmLevel7.isChecked() != mInitialState.canLevel7
				|| mCanArmLevel8.isChecked() != mInitialState.canLevel8
				|| mKeyfobPicker.getSelectedItemPosition() != mInitialState.keyfob;
		// Save needs both an edit and no pending validation; the back guard follows mEdited alone.
		mSave.setEnabled(mEdited && !mValidate.isEnabled());
		mBackHandler.setEnabled(mEdited);
	}

	/**
	 * Loads the user's stored row and resets the screen to it; Cancel also calls this to discard
	 * edits.
	 */
	private void loadHelixUserInfo()
	{
		ContentResolver resolver = requireContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(HelixUsersTable.CONTENT_URI, "users_full");
		String where = "A.device_id_fkey = ? AND C.partition_index_fkey = ? AND A.user_number = ?";

		// Queries the joined users view for this device, partition and panel user index; only the
		// first row is used.
		Cursor c = resolver.query(uri, null, where, new String[] {
				mDeviceId, String.valueOf(mPartition),
				mDeviceUser.getPanelUserIndex() }, null);
		if (c != null)
		{
			// Listeners are detached while values are set, so loading neither counts as an edit
			// nor triggers the master cascade.
			mKeyfobPicker.setOnItemSelectedListener(null);
			mIsMaster.setOnCheckedChangeListener(null);
			mCanBypass.setOnCheckedChangeListener(null);
			mCanArmLevel1.setOnCheckedChangeListener(null);
			mCanArmLevel2.setOnCheckedChangeListener(null);
			mCanArmLevel3.setOnCheckedChangeListener(null);
			mCanArmLevel4.setOnCheckedChangeListener(null);
			mCanArmLevel5.setOnCheckedChangeListener(null);
			mCanArmLevel6.setOnCheckedChangeListener(null);
			mCanArmLevel7.setOnCheckedChangeListener(null);
			mCanArmLevel8.setOnCheckedChangeListener(null);
			mPinBox.removeTextChangedListener(this);
			if (c.moveToFirst())
			{
				mHelixUserId = c.getString(c.getColumnIndexOrThrow("_id"));
				// Stored fob indexes are zero-based and the save paths write -1 for "None", so
				// adding 1 gives the picker's fob number; stored 2 selects the item numbered 3,
				// and stored -1 selects "None".
				int fobIndex = c.getInt(c.getColumnIndexOrThrow("fob_index_fkey")) + 1;
				// Find the picker position holding the stored fob number.
				int pickerIndex = 0;
				for (pickerIndex = 0; pickerIndex < mPickerList.size(); ++pickerIndex)
				{
					KeyfobItem item = mPickerList.get(pickerIndex);
					if (item.getFobNumber() == fobIndex)
					{
						break;
					}
				}
				mKeyfobPicker.setSelection(pickerIndex);
				boolean isMaster = c.getInt(c.getColumnIndexOrThrow("master_user")) == 1;
				mIsMaster.setChecked(isMaster);
				syncState(mIsMaster, isMaster);
				// When a user edits their own entry, a set master right cannot be switched off
				// here; the same holds for level 1 below.
				if (isMaster && mParentId.equals(mUserId)) mIsMaster.setEnabled(false);
				boolean canBypass = c.getInt(c.getColumnIndexOrThrow("bypass_zones")) == 1;
				mCanBypass.setChecked(canBypass);
				syncState(mCanBypass, canBypass);
				boolean canLevel1 = c.getInt(c.getColumnIndexOrThrow("arm_level_1")) == 1;
				if (canLevel1 && mParentId.equals(mUserId)) mCanArmLevel1.setEnabled(false);
				mCanArmLevel1.setChecked(canLevel1);
				syncState(mCanArmLevel1, canLevel1);
				boolean canLevel2 = c.getInt(c.getColumnIndexOrThrow("arm_level_2")) == 1;
				mCanArmLevel2.setChecked(canLevel2);
				syncState(mCanArmLevel2, canLevel2);
				boolean canLevel3 = c.getInt(c.getColumnIndexOrThrow("arm_level_3")) == 1;
				mCanArmLevel3.setChecked(canLevel3);
				syncState(mCanArmLevel3, canLevel3);
				boolean canLevel4 = c.getInt(c.getColumnIndexOrThrow("arm_level_4")) == 1;
				mCanArmLevel4.setChecked(canLevel4);
				syncState(mCanArmLevel4, canLevel4);
				boolean canLevel5 = c.getInt(c.getColumnIndexOrThrow("arm_level_5")) == 1;
				mCanArmLevel5.setChecked(canLevel5);
				syncState(mCanArmLevel5, canLevel5);
				boolean canLevel6 = c.getInt(c.getColumnIndexOrThrow("arm_level_6")) == 1;
				mCanArmLevel6.setChecked(canLevel6);
				syncState(mCanArmLevel6, canLevel6);
				boolean canLevel7 = c.getInt(c.getColumnIndexOrThrow("arm_level_7")) == 1;
				mCanArmLevel7.setChecked(canLevel7);
				syncState(mCanArmLevel7, canLevel7);
				boolean canLevel8 = c.getInt(c.getColumnIndexOrThrow("arm_level_8")) == 1;
				mCanArmLevel8.setChecked(canLevel8);
				syncState(mCanArmLevel8, canLevel8);
				String pin = c.getString(c.getColumnIndexOrThrow("user_pin"));
				// PINs are stored encrypted, so the stored value is decrypted once and used both
				// for display and for change detection.
				if (!TextUtils.isEmpty(pin)) mStoredPin = EncryptionManager.decrypt(pin);
				else mStoredPin = null;
				// Setting mPin to the stored value makes the PIN part of adjustButtons see no
				// change.
				mPin = mStoredPin;
				mPinBox.setText(mPin);
			}
			c.close();

			// With no stored PIN, the device types that need one show a required error unless the
			// sub-panel is a key switch.
			if (TextUtils.isEmpty(mStoredPin) &&
					(mDeviceType == DeviceType.SIMON_CONNECT ||
					mDeviceType == DeviceType.BAT_CONNECT ||
					DeviceType.isAlderWtp(mDeviceType)))
			{
				SubPanelType subPanelType = SubPanelType.determineSubPanelType(mDeviceId);
				if (SubPanelType.isKeySwitch(subPanelType))
				{
					mPinBoxWrapper.setError(null);
				}
				else
				{
					mPinBoxWrapper.setError(getString(R.string.error_field_required));
					mPinBoxWrapper.requestFocus();
				}
			}
			else
			{
				mPinBoxWrapper.setError(null);
			}
			mIsMaster.setOnCheckedChangeListener(this);
			mCanBypass.setOnCheckedChangeListener(this);
			mCanArmLevel1.setOnCheckedChangeListener(this);
			mCanArmLevel2.setOnCheckedChangeListener(this);
			mCanArmLevel3.setOnCheckedChangeListener(this);
			mCanArmLevel4.setOnCheckedChangeListener(this);
			mCanArmLevel5.setOnCheckedChangeListener(this);
			mCanArmLevel6.setOnCheckedChangeListener(this);
			mCanArmLevel7.setOnCheckedChangeListener(this);
			mCanArmLevel8.setOnCheckedChangeListener(this);
			mPinBox.addTextChangedListener(this);
			// Runs after the listeners are back, so the master cascade also checks bypass and
			// levels 1 to 5; the snapshot below is taken afterwards, so these presets are not
			// counted as edits.
			if (mNewMaster)
			{
				mIsMaster.setChecked(true);
			}
		}
		// The snapshot is taken even when the query returned no cursor, in which case it holds the
		// controls' current values.
		mInitialState.canBypass = mCanBypass.isChecked();
		mInitialState.canLevel1 = mCanArmLevel1.isChecked();
		mInitialState.canLevel2 = mCanArmLevel2.isChecked();
		mInitialState.canLevel3 = mCanArmLevel3.isChecked();
		mInitialState.canLevel4 = mCanArmLevel4.isChecked();
		mInitialState.canLevel5 = mCanArmLevel5.isChecked();
		mInitialState.canLevel6 = mCanArmLevel6.isChecked();
		mInitialState.canLevel7 = mCanArmLevel7.isChecked();
		mInitialState.canLevel8 = mCanArmLevel8.isChecked();
		mInitialState.isMaster = mIsMaster.isChecked();
		mInitialState.keyfob = mKeyfobPicker.getSelectedItemPosition();
		// Clears the pending-validation and edited flags before adjustButtons, so a freshly loaded
		// screen starts with Save disabled.
		mValidate.setEnabled(false);
		mEdited = false;
		mPinBox.setError(null);
		mPinBox.clearFocus();
		adjustButtons();
	}

	/**
	 * Fills the picker with the fobs of this device and partition that no other user of the device
	 * holds, ordered by fob_index, plus a leading "None" entry.
	 */
	private void loadKeyFobInfo()
	{
		ContentResolver resolver = requireContext().getContentResolver();
        String where = "fob_index NOT IN (SELECT fob_index_fkey FROM helix_users WHERE "
				+ "device_id_fkey = ? AND user_number != ?) AND "
                + "device_id_fkey = ? AND partition_index_fkey = ?";
		Cursor c = resolver.query(HelixKeyFobsTable.CONTENT_URI, new String[] {
				"fob_index", "_id_hex" }, where,
                new String[] {
				mDeviceId, mDeviceUser.getPanelUserIndex(),
                mDeviceId, String.valueOf(mPartition) },
				"fob_index");

        mPickerList.clear();
		if (c != null)
		{
			// "None" has fob number 0, which the save paths turn into a stored index of -1.
			mPickerList.add(new KeyfobItem(0, getString(R.string.none)));
			if (c.moveToFirst())
			{
				do
				{
					int fobIndex = c.getInt(c.getColumnIndexOrThrow("fob_index"));
					String device = c.getString(c.getColumnIndexOrThrow("_id_hex")).trim();
					// A fob_index of 2 becomes the entry "3 (name)", built by KeyfobItem.toString.
					mPickerList.add(new KeyfobItem(fobIndex + 1, device));
				} while (c.moveToNext());
			}
			c.close();
		}

		mKeyfobAdapter.notifyDataSetChanged();
	}

    /**
     * Reads the panel and partition settings that shape the screen: the PIN length limit,
     * arming-level names and visibility, and whether the user may be edited at all. Without a
     * cursor or a partition row, every level row is hidden.
     */
    private void loadPanelData()
    {
        ContentResolver resolver = requireContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(HelixesTable.CONTENT_URI,
                "join_partitions"), mDeviceId);
        String[] projection = new String[] {
				"A.max_code_length",
				"B.arming_level",
				"A.arming_level_names",
				"B.arming_level_enable"
		};
        String where = "A.device_id_fkey = ? AND B.partition_index = ?";
		Cursor c = resolver.query(uri, projection, where, new String[] {
				mDeviceId, String.valueOf(mPartition) }, null);
        if (c == null)
		{
			mCanArmLevel1Row.setVisibility(View.GONE);
			mCanArmLevel2Row.setVisibility(View.GONE);
			mCanArmLevel3Row.setVisibility(View.GONE);
			mCanArmLevel4Row.setVisibility(View.GONE);
			mCanArmLevel5Row.setVisibility(View.GONE);
			mCanArmLevel6Row.setVisibility(View.GONE);
			mCanArmLevel7Row.setVisibility(View.GONE);
			mCanArmLevel8Row.setVisibility(View.GONE);
        	return;
		}
        if (c.moveToFirst())
		{
			// The length filter is installed at most once; a later call returns here without
			// reapplying any panel settings.
			if (mLengthFilter != null) return;
			mMaxCodeLength = c.getInt(c.getColumnIndexOrThrow("max_code_length"));
			// Floors the limit at 4, so a stored 0 gives 4 and a stored 6 stays 6.
			mMaxCodeLength = Math.max(4, mMaxCodeLength);
			mLengthFilter = new InputFilter.LengthFilter(mMaxCodeLength);
			// The new filter is appended to the existing ones, so filters already on the box stay
			// in effect.
			InputFilter[] filters = mPinBox.getFilters();
			final int length = filters.length;
			InputFilter[] newFilters = new InputFilter[length + 1];
			System.arraycopy(filters, 0, newFilters, 0, length);
			newFilters[length] = mLengthFilter;
			mPinBox.setFilters(newFilters);

			// Sets up the level names and enable flags before the loop below reads each level's
			// shouldHide and permission label.
			ArmingLevel.configureArmingNames(c.getString(
					c.getColumnIndexOrThrow("arming_level_names")),
					c.getString(c.getColumnIndexOrThrow("arming_level_enable")));

        	boolean isAlderWtp = DeviceType.isAlderWtp(mDeviceType);
        	// For this device type the fob, master and bypass rows are hidden, and the loop also
        	// hides every level row.
        	if (isAlderWtp)
			{
				mKeyfobLayout.setVisibility(View.GONE);
				mMasterRow.setVisibility(View.GONE);
				mCanBypassRow.setVisibility(View.GONE);
			}

			// Each level row is shown with its permission label unless that level should be hidden
			// or the device type hides all levels.
			for (ArmingLevel armingLevel : ArmingLevel.values())
			{
				switch (armingLevel)
				{
					case LEVEL_1:
						if (armingLevel.shouldHide() || isAlderWtp)
						{
							mCanArmLevel1Row.setVisibility(View.GONE);
						}
						else
						{
							mCanArmLevel1Row.setVisibility(View.VISIBLE);
							mCanArmLevel1Label.setText(armingLevel.getPermissionStringResourceId());
						}
						break;

					case LEVEL_2:
						if (armingLevel.shouldHide() || isAlderWtp)
						{
							mCanArmLevel2Row.setVisibility(View.GONE);
						}
						else
						{
							mCanArmLevel2Row.setVisibility(View.VISIBLE);
							mCanArmLevel2Label.setText(armingLevel.getPermissionStringResourceId());
						}
						break;

					case LEVEL_3:
						if (armingLevel.shouldHide() || isAlderWtp)
						{
							mCanArmLevel3Row.setVisibility(View.GONE);
						}
						else
						{
							mCanArmLevel3Row.setVisibility(View.VISIBLE);
							mCanArmLevel3Label.setText(armingLevel.getPermissionStringResourceId());
						}
						break;

					case LEVEL_4:
						if (armingLevel.shouldHide() || isAlderWtp)
						{
							mCanArmLevel4Row.setVisibility(View.GONE);
						}
						else
						{
							mCanArmLevel4Row.setVisibility(View.VISIBLE);
							mCanArmLevel4Label.setText(armingLevel.getPermissionStringResourceId());
						}
						break;

					case LEVEL_5:
						if (armingLevel.shouldHide() || isAlderWtp)
						{
							mCanArmLevel5Row.setVisibility(View.GONE);
						}
						else
						{
							mCanArmLevel5Row.setVisibility(View.VISIBLE);
							mCanArmLevel5Label.setText(armingLevel.getPermissionStringResourceId());
						}
						break;

					case LEVEL_6:
						if (armingLevel.shouldHide() || isAlderWtp)
						{
							mCanArmLevel6Row.setVisibility(View.GONE);
						}
						else
						{
							mCanArmLevel6Row.setVisibility(View.VISIBLE);
							mCanArmLevel6Label.setText(armingLevel.getPermissionStringResourceId());
						}
						break;

					case LEVEL_7:
						if (armingLevel.shouldHide() || isAlderWtp)
						{
							mCanArmLevel7Row.setVisibility(View.GONE);
						}
						else
						{
							mCanArmLevel7Row.setVisibility(View.VISIBLE);
							mCanArmLevel7Label.setText(armingLevel.getPermissionStringResourceId());
						}
						break;

					case LEVEL_8:
						if (armingLevel.shouldHide() || isAlderWtp)
						{
							mCanArmLevel8Row.setVisibility(View.GONE);
						}
						else
						{
							mCanArmLevel8Row.setVisibility(View.VISIBLE);
							mCanArmLevel8Label.setText(armingLevel.getPermissionStringResourceId());
						}
						break;

					default:
						break;
				}
			}

        	// Controls stay editable only when the partition's arming_level is 1 or less;
        	// otherwise every input is disabled and an indefinite notice explains why, shown once
        	// while it is still shown or queued.
        	boolean enabled = c.getInt(c.getColumnIndexOrThrow("arming_level")) <= 1;
			mKeyfobPicker.setEnabled(enabled);
			mIsMaster.setEnabled(enabled);
			mCanBypass.setEnabled(enabled);
			mCanArmLevel1.setEnabled(enabled);
			mCanArmLevel2.setEnabled(enabled);
			mCanArmLevel3.setEnabled(enabled);
			mCanArmLevel4.setEnabled(enabled);
			mCanArmLevel5.setEnabled(enabled);
			mCanArmLevel6.setEnabled(enabled);
			mCanArmLevel7.setEnabled(enabled);
			mCanArmLevel8.setEnabled(enabled);
			mPinBox.setEnabled(enabled);

			if (!enabled && ((mSnackbar == null) || !mSnackbar.isShownOrQueued()))
			{
				mSnackbar = StyledSnackbar.make(mPinBox,
						R.string.user_edit_not_allowed, BaseTransientBottomBar.LENGTH_INDEFINITE);
				mSnackbar.show();
			}
		}
        else // There is no partition information.
		{
			mCanArmLevel1Row.setVisibility(View.GONE);
			mCanArmLevel2Row.setVisibility(View.GONE);
			mCanArmLevel3Row.setVisibility(View.GONE);
			mCanArmLevel4Row.setVisibility(View.GONE);
			mCanArmLevel5Row.setVisibility(View.GONE);
			mCanArmLevel6Row.setVisibility(View.GONE);
			mCanArmLevel7Row.setVisibility(View.GONE);
			mCanArmLevel8Row.setVisibility(View.GONE);
		}
		c.close();
    }

    /**
     * Collects the decrypted PINs of all other users of the device, across partitions, for the
     * demo-mode check.
     */
    private void loadPinData()
	{
		ContentResolver resolver = requireContext().getContentResolver();
        String where = "device_id_fkey = ? AND user_number != ?";
		Cursor c = resolver.query(HelixUsersTable.CONTENT_URI, new String[] {
				"user_pin" }, where, new String[] {
				mDeviceId, mDeviceUser.getPanelUserIndex() }, null);

        mPins.clear();
		if (c != null)
		{
			if (c.moveToFirst())
			{
				do
				{
					String pin = c.getString(c.getColumnIndexOrThrow("user_pin"));
					mPins.add(EncryptionManager.decrypt(pin));
				} while (c.moveToNext());
			}
			c.close();
		}
    }

	/**
	 * Switch text mirrors its state as a yes or no label.
	 */
	private void syncState(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked) buttonView.setText(R.string.yes);
		else buttonView.setText(R.string.no);
	}

	/**
	 * Hides the keyboard first, then acts on Cancel, Save or Validate.
	 */
	@Override
    public void onClick(View v)
	{
        int id = v.getId();
		mImm.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
        if (id == R.id.options_cancel)
		{
			// With unsaved edits, Cancel reloads the stored values and stays on the screen; with
			// none, it closes the activity.
			if (mEdited)
			{
				loadHelixUserInfo();
				mImm.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
			}
			else requireActivity().finish();
        }
        else if (id == R.id.options_save)
		{
        	if (App.sDemoMode)
			{
				ContentValues values = new ContentValues();
				// Turns the picked fob's number back into the stored index, so "None" (0) is saved
				// as -1, and stores the PIN encrypted, as the service path does.
				values.put("fob_index_fkey",
						mKeyfobAdapter.getItem(mKeyfobPicker.getSelectedItemPosition()).getFobNumber() - 1);
				values.put("user_pin", EncryptionManager.encrypt(mPin));
				// The rights go to the user's configuration below; helix_users has no such columns.
				ContentResolver resolver = requireContext().getContentResolver();
				String where = "device_id_fkey = ? AND user_number = ?";
				resolver.update(HelixUsersTable.CONTENT_URI, values, where,
						new String[] { mDeviceId, mDeviceUser.getPanelUserIndex() });

				values.clear();

				// The rights go in as booleans, the same way the remote save path stores them.
				values.put("bypass_zones",
						mCanBypass.isChecked());
				values.put("master_user",
						mIsMaster.isChecked());
				values.put("arm_level_1",
						mCanArmLevel1.isChecked());
				values.put("arm_level_2",
						mCanArmLevel2.isChecked());
				values.put("arm_level_3",
						mCanArmLevel3.isChecked());
				values.put("arm_level_4",
						mCanArmLevel4.isChecked());
				values.put("arm_level_5",
						mCanArmLevel5.isChecked());
				values.put("arm_level_6",
						mCanArmLevel6.isChecked());
				values.put("arm_level_7",
						mCanArmLevel7.isChecked());
				values.put("arm_level_8",
						mCanArmLevel8.isChecked());
				where = "device_id_fkey = ? AND partition_index_fkey = ? AND user_number_fkey = ?";
				// A second update writes the rights to the user's configuration row for this
				// partition.
				resolver.update(HelixUserConfigurationsTable.CONTENT_URI, values, where,
						new String[] { mDeviceId, String.valueOf(mPartition),
								mDeviceUser.getPanelUserIndex() });
				requireActivity().finish();
			}
			else
			{
				// Outside demo mode the save needs a service connection; otherwise only a notice
				// is shown.
				if (App.isConnected())
				{
					new SaveTask(App.sMainExecutor).execute(true);
				}
				else
				{
					StyledSnackbar.make(mPinBox, R.string.not_connected_to_service,
							BaseTransientBottomBar.LENGTH_LONG).show();
				}
			}
        }
		else if (id == R.id.validate_pin)
		{
			// An empty PIN skips the length check; a set one must be from 4 to mMaxCodeLength
			// characters long. With a limit of 6, "123" is rejected, and the message names the
			// limit unless it is 4.
			if (!TextUtils.isEmpty(mPin))
			{
				if ((mPin.length() < 4) || (mPin.length() > mMaxCodeLength))
				{
					String text;
					if (mMaxCodeLength == 4)
					{
						text = getString(R.string.error_pin_length_4);
					}
					else
					{
						text = getString(R.string.error_pin_length, mMaxCodeLength);
					}
					mPinBoxWrapper.setError(text);
					mPinBoxWrapper.requestFocus();
					return;
				}
			}

        	if (App.sDemoMode)
			{
                boolean valid = true;
                // Demo rule: the PIN is rejected if it starts with any non-empty PIN of another
                // user, so "12345" fails when another user has "1234".
                for (String pin : mPins)
				{
                    if (TextUtils.isEmpty(pin)) continue;

                    if (mPin.startsWith(pin))
					{
                        valid = false;
                        break;
                    }
                }
				// A passing check disables Validate, which lets adjustButtons enable Save; a
				// failing one leaves Validate on and shows an error on the box.
				mValidate.setEnabled(!valid);
				adjustButtons();
                if (valid)
				{
					StyledSnackbar.make(mPinBox, R.string.toast_pin_valid,
							BaseTransientBottomBar.LENGTH_LONG)
							.show();
				}
                else
				{
					String text = getString(R.string.error_pin_not_available);
					mPinBoxWrapper.setError(text);
					mPinBoxWrapper.requestFocus();
				}
            }
			else
			{
				if (App.isConnected())
				{
					new ValidatePinTask().execute(true);
				}
				else
				{
					StyledSnackbar.make(mPinBox, R.string.not_connected_to_service,
							BaseTransientBottomBar.LENGTH_LONG).show();
				}
        	}
		}
    }

	/**
	 * Asks before leaving with unsaved edits; only the abandon action closes the activity, and
	 * dismissing the prompt keeps the screen.
	 */
	private void showAbandon()
	{
		Snackbar snackbar = StyledSnackbar.make(mIsMaster, R.string.abandon_changes,
				BaseTransientBottomBar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.abandon, v -> requireActivity().finish());
		snackbar.show();
	}

	/**
	 * Picker entry pairing a fob number (0 for "None", otherwise fob_index plus 1) with a display
	 * name; the adapter shows toString.
	 */
	private static final class KeyfobItem
	{
		private final int mFobNumber;
		private final String mName;

		KeyfobItem(int fobNumber, String name)
		{
			mFobNumber = fobNumber;
			mName = name;
		}

		public int getFobNumber()
		{
			return mFobNumber;
		}

		public String getName()
		{
			return mName;
		}

		@Override
		public String toString()
		{
			return String.valueOf(mFobNumber) + " (" + mName + ')';
		}
	}

	/**
	 * Control values after loading; keyfob is a picker position, not a fob number.
	 */
	private static class InitialState
	{
		boolean canBypass;
		boolean canLevel1;
		boolean canLevel2;
		boolean canLevel3;
		boolean canLevel4;
		boolean canLevel5;
		boolean canLevel6;
		boolean canLevel7;
		boolean canLevel8;
		boolean isMaster;
		int keyfob;
	}

	/**
	 * Sends the edited options to the remote service and, on success, writes the same values to
	 * the local provider and closes the screen.
	 */
	private final class SaveTask extends AsyncTask<Void, Void, Boolean>
	{
		private Snackbar mSnackbar;

		public SaveTask(ThreadPoolExecutor executor)
		{
			super(executor);
		}

		@Override
		protected void onPreExecute()
		{
			// An indefinite progress notice stays up until onCanceled dismisses it.
			mSnackbar = StyledSnackbar.make(mSave,
					getString(R.string.dialog_updating_user_options_title),
					BaseTransientBottomBar.LENGTH_INDEFINITE);
			mSnackbar.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Builds the request from the current controls; the PIN is sent only when the box is
			// non-empty, and any exception turns into a false result.
			JSONObject json = new JSONObject();
			try
			{
				KeyfobItem keyfob = mKeyfobAdapter.getItem(mKeyfobPicker.getSelectedItemPosition());
				json.put("fobNumber", keyfob.getFobNumber());
				json.put("authBypassZones", mCanBypass.isChecked());
				json.put("authMaster", mIsMaster.isChecked());
				json.put("allowLevel1", mCanArmLevel1.isChecked());
				json.put("allowLevel2", mCanArmLevel2.isChecked());
				json.put("allowLevel3", mCanArmLevel3.isChecked());
				json.put("allowLevel4", mCanArmLevel4.isChecked());
				json.put("allowLevel5", mCanArmLevel5.isChecked());
				json.put("allowLevel6", mCanArmLevel6.isChecked());
				json.put("allowLevel7", mCanArmLevel7.isChecked());
				json.put("allowLevel8", mCanArmLevel8.isChecked());
				if (!TextUtils.isEmpty(mPin))
				{
					json.put("pin", mPin);
				}
				// The loaded row id identifies the user to the remote update.
				return AlulaRequest.updateUserOptions(mHelixUserId, json);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Dismisses the progress notice; onPostExecute also calls this to clean up.
		 */
		@Override
		protected void onCanceled(Boolean result)
		{
			if (mSnackbar != null)
			{
				mSnackbar.dismiss();
				mSnackbar = null;
			}
		}

		/**
		 * On success, mirrors the saved values into the users table and the partition's
		 * configuration row, then closes the activity if the fragment is still attached; on
		 * failure, shows a notice only while attached.
		 */
		@Override
		protected void onPostExecute(final Boolean success)
		{
			onCanceled(success);
			if (success)
			{
				final ContentValues values = new ContentValues();
				KeyfobItem keyfob = mKeyfobAdapter.getItem(mKeyfobPicker.getSelectedItemPosition());
				// Fob number back to the stored index, so "None" (0) becomes -1.
				values.put("fob_index_fkey", keyfob.getFobNumber() - 1);
				values.put("user_pin", EncryptionManager.encrypt(mPin));
				// The application's resolver, as the screen may have been left meanwhile.
				ContentResolver resolver = App.getInstance().getContentResolver();
				String where = "device_id_fkey = ? AND user_number = ?";
				resolver.update(HelixUsersTable.CONTENT_URI, values, where,
						new String[] { mDeviceId,
								String.valueOf(mDeviceUser.getPanelUserIndex()) });

				values.clear();

				values.put("bypass_zones",
						mCanBypass.isChecked());
				values.put("master_user",
						mIsMaster.isChecked());
				values.put("arm_level_1",
						mCanArmLevel1.isChecked());
				values.put("arm_level_2",
						mCanArmLevel2.isChecked());
				values.put("arm_level_3",
						mCanArmLevel3.isChecked());
				values.put("arm_level_4",
						mCanArmLevel4.isChecked());
				values.put("arm_level_5",
						mCanArmLevel5.isChecked());
				values.put("arm_level_6",
						mCanArmLevel6.isChecked());
				values.put("arm_level_7",
						mCanArmLevel7.isChecked());
				values.put("arm_level_8",
						mCanArmLevel8.isChecked());
				where = "device_id_fkey = ? AND partition_index_fkey = ? AND user_number_fkey = ?";
				resolver.update(HelixUserConfigurationsTable.CONTENT_URI, values, where,
						new String[] { mDeviceId, String.valueOf(mPartition),
								mDeviceUser.getPanelUserIndex() });
				// The activity is closed only while the fragment is still attached.
				if (isAdded())
				{
					requireActivity().finish();
				}
			}
			else if (isAdded())
			{
				StyledSnackbar.make(mPinBox, R.string.toast_options_not_updated,
						BaseTransientBottomBar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Asks the remote service whether the typed PIN may be used on this device.
	 */
	private final class ValidatePinTask extends AsyncTask<Void, Void, Boolean>
	{
		private Snackbar mSnackbar;

		public ValidatePinTask()
		{
			super(App.sMainExecutor);
		}

		@Override
		protected void onPreExecute()
		{
			mSnackbar = StyledSnackbar.make(mSave,
					getString(R.string.dialog_validating_pin_title),
					BaseTransientBottomBar.LENGTH_INDEFINITE);
			mSnackbar.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return AlulaRequest.isPinValid(mDeviceId, mPin);
		}

		@Override
		protected void onCanceled(Boolean result)
		{
			// Does nothing once the fragment is no longer visible.
			if (!isVisible()) return;
			if (mSnackbar != null)
			{
				mSnackbar.dismiss();
				mSnackbar = null;
			}
		}

		@Override
		protected void onPostExecute(final Boolean valid)
		{
			// Results that arrive after the fragment stops being visible are dropped without
			// touching the views.
			if (!isVisible()) return;
			onCanceled(valid);
			// A valid PIN disables Validate so that adjustButtons can enable Save; an invalid one
			// keeps Validate on and shows an error on the box.
			mValidate.setEnabled(!valid);
			adjustButtons();
			if (valid)
			{
				StyledSnackbar.make(mPinBox, R.string.toast_pin_valid,
						BaseTransientBottomBar.LENGTH_SHORT)
						.show();
			}
			else
			{
				String text = getString(R.string.error_pin_not_available);
				mPinBoxWrapper.setError(text);
				mPinBoxWrapper.requestFocus();
			}
		}
	}
}
