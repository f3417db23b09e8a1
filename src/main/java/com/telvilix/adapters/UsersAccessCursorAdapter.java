/*
 * Lists users with a switch showing whether each one has access to a single device, and lets
 * account users grant or deny that access. Each bind resets the holder's device-user id, panel
 * user number and fob index, reloads them for the row, and locks the switch for the account owner.
 * A toggle in demo mode edits the local tables directly. Otherwise it calls the remote API in a
 * background task, mirrors the result into the content provider, and then may chain dialogs:
 * linking a panel user for new Helix devices, opening user options for older Helix devices, or
 * deleting the panel user and disabling its key fob after a denial.
 */
package com.telvilix.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.viewholders.UserViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.fragments.panels.LinkPanelUserDialogFragment;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.listeners.OnLinkUserCompleteListener;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.users.DeviceUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.PanelUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.widgets.StyledToast;

import java.util.UUID;

public class UsersAccessCursorAdapter extends UsersCursorAdapter
		implements OnLinkUserCompleteListener {
	
	private final String mDeviceId;
	
	/**
	 * Worked out once from the device id and used for every branch below.
	 */
	private final DeviceType mDeviceType;
	
	private final FragmentManager mFragMan;
	
	/**
	 * Switch labels, resolved once in the constructor.
	 */
	private final String mGranted, mDenied;

	private final AccountUser mMe;

	public UsersAccessCursorAdapter(Context context, String deviceId, OnItemClickListener listener,
									OnItemLongClickListener longClickListener, FragmentManager fragMan) {
		super(context, listener, longClickListener);
		mDeviceId = deviceId;
		mDeviceType = DeviceType.determineDeviceType(deviceId);
		mFragMan = fragMan;
		mGranted = context.getString(R.string.granted);
		mDenied = context.getString(R.string.denied);
		mMe = AccountUser.getSelf();
	}

	@Override
	boolean checkForMissingPins(String userId) {
		if (!PanelUtils.isOnline(mDeviceId)) {
			return false;
		}
		boolean ret = false;
		if (!DeviceType.isBatMini(mDeviceType) && !DeviceType.isNewHelixFamily(mDeviceType)) {
			final DeviceUser user = DeviceUser.getDeviceUser(mDeviceId, userId);
			// Users without access are never flagged, even when their panel slot has no PIN.
			if (!user.hasAccess()) {
				return false;
			}
			if (mDeviceType == DeviceType.SIMON_CONNECT || mDeviceType == DeviceType.BAT_CONNECT ||
					DeviceType.isAlderWtp(mDeviceType)) {
				// Key switch sub panels are not checked for missing PINs
				final SubPanelType subPanelType = SubPanelType.determineSubPanelType(mDeviceId);
				final boolean hasPinSensor = SubPanelType.isKeySwitch(subPanelType);
				if (!hasPinSensor) {
					Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI,
							new String[]{"user_pin"},
							"device_id_fkey = ? AND user_number = ?",
							new String[]{mDeviceId, user.getPanelUserIndex()}, null);
					if (cursor != null) {
						// Only the first matching row is checked.
						if (cursor.moveToFirst()) {
							ret = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndexOrThrow(
									"user_pin")));
						}
						cursor.close();
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void onBindViewHolder(final UserViewHolder holder, Cursor row) {
		super.onBindViewHolder(holder, row);
		// The old listener is removed before setChecked so that rebinding a recycled holder does
		// not fire a grant or deny for the previous row.
		holder.mAccess.setOnCheckedChangeListener(null);
		// These values are cleared first so that nothing from the row the holder last showed
		// survives if a lookup yields nothing.
		holder.mDeviceUserApiId = null;
		// A value of -1 means no fob is known. It is filled in only by the new Helix lookup
		// further down.
		holder.mFobIndex = -1;
		holder.mUserNumber = null;
		final AccountUser user = AccountUser.getUser(holder.mUserId);
		final DeviceUser deviceUser =  DeviceUser.getDeviceUser(mDeviceId, holder.mUserId);
		holder.mDeviceUserApiId = deviceUser.getApiId();
		holder.mUserNumber = deviceUser.getPanelUserIndex();
		// The account owner is always shown as granted, with a disabled switch and no toggle
		// listener.
		if (user.isAccountOwner()) {
			holder.mAccess.setChecked(true);
			holder.mAccess.setEnabled(false);
			holder.mAccess.setText(mGranted);
		} else {
			holder.mAccess.setChecked(deviceUser.hasAccess());
			// Only an account user can change access. Any other viewer gets a disabled switch.
			if (mMe.isAccountUser()) {
				holder.mAccess.setEnabled(true);
                holder.mAccess.setOnCheckedChangeListener((compoundButton, checked) -> {
                    // The holder's values are copied at toggle time, so the background task keeps
                    // this row's ids even if the holder is rebound before it finishes.
                    final String userId = holder.mUserId;
                    final String deviceUserApiId = holder.mDeviceUserApiId;
                    final String userNumber = holder.mUserNumber;
                    final int fobIndex = holder.mFobIndex;
                    // Demo mode writes local rows with a random id instead of calling the server,
                    // and for Helix devices it regenerates the panel users.
                    if (App.sDemoMode) {
                        if (checked) {
                            ContentValues values = new ContentValues();
                            values.put("_id", UUID.randomUUID().toString());
                            values.put("device_id_fkey", mDeviceId);
                            values.put("user_id_fkey", holder.mUserId);
                            mResolver.insert(DeviceUsersTable.CONTENT_URI, values);
                            if (DeviceType.isHelixFamily(mDeviceType)) {
                                Demo.createHelixUsers(mResolver);
                            }
                        } else {
                            mResolver.delete(DeviceUsersTable.CONTENT_URI, "_id = ?",
                                    new String[]{holder.mDeviceUserApiId});
                            if (DeviceType.isHelixFamily(mDeviceType)) {
                                mResolver.delete(HelixUsersTable.CONTENT_URI, "user_number = ?",
                                        new String[]{holder.mUserNumber});
                            }
                        }
                        // A rebind refreshes the switch and labels from the edited tables.
                        UsersAccessCursorAdapter.this.notifyDataSetChanged();
                    } else if (App.isConnected()) {
                        if (checked) {
                            // Grant access
                            new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {
                                @Override
                                protected void onPreExecute() {
                                    StyledSnackbar.make(
                                            holder.mAccess, R.string.toast_granting_access, Snackbar.LENGTH_LONG).show();
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // A null or empty id means the server refused or failed, and
                                    // nothing is written locally.
                                    String deviceUserApiId = AlulaRequest.grantUserAccess(mDeviceId, userId);
                                    if (TextUtils.isEmpty(deviceUserApiId)) {
                                        return false;
                                    }
                                    ContentValues values = new ContentValues();
                                    values.put("_id", deviceUserApiId);
                                    values.put("device_id_fkey", mDeviceId);
                                    values.put("user_id_fkey", userId);
                                    mResolver.insert(DeviceUsersTable.CONTENT_URI, values);

                                    if (!DeviceType.isNewHelixFamily(mDeviceType) && DeviceType.isHelixFamily(mDeviceType)) {
                                        // For older Helix devices, the task pauses 500 ms on the
                                        // background thread before fetching the panel's user list
                                        // to resync it.
                                        SystemClock.sleep(500);
                                        String response = AlulaRequest.getHelixUsers(mDeviceId);
                                        if (TextUtils.isEmpty(response)) {
                                            return false;
                                        }
                                        // Mark all users stale, refresh them, then drop the ones not returned
                                        values.clear();
                                        values.put("updated", false);
                                        mResolver.update(HelixUsersTable.CONTENT_URI, values, "device_id_fkey = ?",
                                                new String[]{mDeviceId});
                                        AlulaResponse.handleHelixUsers(mResolver, mDeviceId, response);
                                        mResolver.delete(HelixUsersTable.CONTENT_URI,
                                                "device_id_fkey = ? AND updated = 0", new String[]{mDeviceId});
                                    }
                                    // For other device types, success depends only on the grant
                                    // call.
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    // The list is refreshed before branching, so a failed grant
                                    // also resets the switch to the stored state.
                                    UsersAccessCursorAdapter.this.notifyDataSetChanged();
                                    if (success) {
                                        // New Helix devices go on to link a panel user. Older
                                        // Helix devices other than BatMini open the user options
                                        // screen. Other types stop here.
                                        if (DeviceType.isNewHelixFamily(mDeviceType)) {
                                            showLinkUser(userId);
                                        } else if (DeviceType.isHelixFamily(mDeviceType) &&
                                                !DeviceType.isBatMini(mDeviceType)) {
                                            Intent intent = new Intent(mContext, UserOptionsActivity.class)
                                                    .putExtra("EXTRA_DEVICE_ID", mDeviceId)
                                                    .putExtra("EXTRA_USER_ID", userId)
                                                    .putExtra("EXTRA_PARENT_ID", mMe.getParentId())
                                                    .putExtra("master", user.isAccountUser());
                                            mContext.startActivity(intent);
                                        }
                                    } else {
                                        StyledSnackbar.make(
                                                holder.mAccess, R.string.toast_could_not_grant_access, Snackbar.LENGTH_LONG).show();
                                    }
                                }
                            }.execute(true);
                        } else {
                            // Deny access
                            new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {
                                @Override
                                protected void onPreExecute() {
                                    StyledSnackbar.make(
                                            holder.mAccess, R.string.toast_denying_access, Snackbar.LENGTH_LONG).show();
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Removal uses the device-user API id captured when the switch
                                    // was toggled.
                                    boolean success = AlulaRequest.removeUserAccess(deviceUserApiId);
                                    if (success) {
                                        // Local rows are removed only after the server confirms
                                        // the removal.
                                        mResolver.delete(DeviceUsersTable.CONTENT_URI, "_id = ?",
                                                new String[]{deviceUserApiId});
                                        if (!DeviceType.isNewHelixFamily(mDeviceType) && DeviceType.isHelixFamily(mDeviceType)) {
                                            // For older Helix devices, the panel user row is
                                            // removed by the user number captured at toggle time.
                                            mResolver.delete(HelixUsersTable.CONTENT_URI,
                                                    "user_number = ? AND device_id_fkey = ?", new String[]{userNumber, mDeviceId});
                                        }
                                    }
                                    return success;
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    if (success) {
                                        // A linked panel user leads to the delete dialog, which
                                        // itself warns about a fob when fobIndex is 0 or more. The
                                        // fob warning is shown directly only when there is no user
                                        // number but a fob index is known.
                                        if (!TextUtils.isEmpty(userNumber)) {
                                            showDeletePanelUser(userNumber, fobIndex);
                                        } else if (fobIndex > -1) {
                                            showFobWarning(fobIndex);
                                        }
                                    } else {
                                        StyledSnackbar.make(
                                                holder.mAccess, R.string.toast_could_not_deny_access, Snackbar.LENGTH_LONG).show();
                                    }
                                    // The list is refreshed after the dialogs are queued, so the
                                    // switch shows the stored access either way.
                                    UsersAccessCursorAdapter.this.notifyDataSetChanged();
                                }
                            }.execute(true);
                        }
                    } else {
                        // Offline without demo mode, only a message is shown and nothing is
                        // written.
                        StyledSnackbar.make(
                                holder.mAccess, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                    }
                });

			} else {
				holder.mAccess.setEnabled(false);
			}
		}
		if (DeviceType.isHelixFamily(mDeviceType)) {
			// Helix rows open their configuration only once access is granted. New Helix rows
			// always open it, and other rows explain why they cannot.
			if (holder.mAccess.isChecked() || DeviceType.isNewHelixFamily(mDeviceType)) {
				holder.itemView.setOnClickListener(holder.mListener);
			} else {
				holder.itemView.setOnClickListener(view -> StyledSnackbar.make(
						holder.itemView, R.string.grant_access_first, Snackbar.LENGTH_LONG).show());
			}
		} else {
			// Non-Helix devices have nothing to configure per user, so a click only shows a
			// message.
			holder.itemView.setOnClickListener(view -> StyledSnackbar.make(
					holder.itemView, R.string.nothing_to_configure, Snackbar.LENGTH_LONG).show());
		}
		// Reads the switch after it has been set above, so the owner and users with access both
		// count as granted.
		if (holder.mAccess.isChecked()) {
			holder.mAccess.setText(mGranted);
			if (DeviceType.isNewHelixFamily(mDeviceType)) {
				// A new Helix user without a panel user number is shown as not linked.
				if (TextUtils.isEmpty(holder.mUserNumber)) {
					holder.mAccessType.setText(R.string.no_linked_user);
				} else {
					boolean userFound = false;
					String userDesc = null;
					String displayName = null;
					Cursor cursor = mResolver.query(HelixUsersTable.CONTENT_URI,
							new String[]{"display_name", "fob_index_fkey"},
							"device_id_fkey = ? AND user_number = ?",
							new String[]{mDeviceId, holder.mUserNumber}, "user_number LIMIT 1");
					// mUserNumber must hold a decimal integer here, or parseInt throws. The stored
					// index is zero-based and is shown one-based, so "4" is formatted as 5.
					int number = Integer.parseInt(holder.mUserNumber);
					userDesc = mContext.getString(R.string.unknown_user, ++number);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							userFound = true;
							displayName = cursor.getString(
									cursor.getColumnIndexOrThrow("display_name"));
							// The fob index is kept so that a later denial can offer to disable
							// this fob.
							holder.mFobIndex = cursor.getInt(
									cursor.getColumnIndexOrThrow("fob_index_fkey"));
						}
						cursor.close();
					}
					if (!userFound) {
						// A missing row replaces the numbered text entirely. A found row with
						// display name "Ann" gives the numbered text followed by " (Ann)".
						userDesc = mContext.getString(R.string.user_not_found);
					} else if (!TextUtils.isEmpty(displayName)) {
						userDesc += " (" + displayName + ")";
					}
					holder.mAccessType.setText(mContext.getString(R.string.linked_to, userDesc));
				}
			}
		} else {
			holder.mAccess.setText(mDenied);
			// For older Helix devices, granting is blocked once the panel's user slots are full.
			// For example, max_users 8 with 8 user rows disables the switch. With no Helixes row,
			// maxUsers stays 0 and the switch is always disabled.
			if (holder.mAccess.isEnabled() && DeviceType.isHelixFamily(mDeviceType) &&
					!DeviceType.isNewHelixFamily(mDeviceType)) {
				int maxUsers = 0;
				int currentUsers = 0;
				Cursor cursor = mResolver.query(HelixesTable.CONTENT_URI,
						new String[]{"max_users"}, "device_id_fkey = ?",
						new String[]{mDeviceId}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						maxUsers = cursor.getInt(cursor.getColumnIndexOrThrow("max_users"));
					}
					cursor.close();
				}
				cursor = mResolver.query(HelixUsersTable.CONTENT_URI,
						new String[]{"user_number"}, "device_id_fkey = ?",
						new String[]{mDeviceId}, null);
				if (cursor != null) {
					currentUsers  = cursor.getCount();
					cursor.close();
				}
				if (currentUsers >= maxUsers) {
					holder.mAccess.setEnabled(false);
				}
			}
		}
	}

	@Override
	public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		UserViewHolder holder = super.onCreateViewHolder(parent, viewType);
		// Makes the access switch visible, since this adapter binds it on every row.
		holder.mAccess.setVisibility(View.VISIBLE);
		return holder;
	}

	@Override
	public void onLinkUserComplete(boolean success) {
		// Called when the link dialog closes, so the linked-user text is refreshed whether or not
		// linking worked.
		notifyDataSetChanged();
	}



	/**
	 * On confirmation, sends a request to clear the panel user's configuration, then clears the
	 * display name, PIN and fob on the local panel user and unlinks the device user's panel index.
	 * The local update does not wait for the socket's reply. Cancel leaves everything unchanged.
	 */
	private void showDeletePanelUser(String userNumber, final int fobIndex) {
		final AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setCancelable(false);
		b.setTitle(R.string.dialog_delete_panel_user_title);
		b.setMessage(R.string.dialog_delete_panel_user_msg);
		b.setNegativeButton(android.R.string.cancel, null);
		b.setPositiveButton(R.string.dialog_delete_panel_user_btn, (dialog, which) -> {
            // userNumber must be a decimal integer, or parseInt throws inside the click handler.
            int number = Integer.parseInt(userNumber);
            SharedWebSocket.getInstance().requestSetUserConfigurationGlobal(mDeviceId, number, null,
					null, -1, null);
            ContentValues values = new ContentValues();
            values.putNull("display_name");
            values.putNull("user_pin");
            // -1 follows the same "no fob" convention that mFobIndex uses.
            values.put("fob_index_fkey", -1);
            mResolver.update(HelixUsersTable.CONTENT_URI, values, "device_id_fkey = ? AND user_number = ?",
                    new String[]{mDeviceId, userNumber});
            values.clear();
            values.putNull("panel_user_index");
            mResolver.update(DeviceUsersTable.CONTENT_URI, values, "device_id_fkey = ? AND panel_user_index = ?",
                    new String[]{mDeviceId, userNumber});
            // Chains the fob warning only when a fob was linked to the deleted user.
            if (fobIndex >= 0) {
                showFobWarning(fobIndex);
            }
        });

		AlertDialog dialog = b.create();
		// Branding is applied once the dialog is shown, when its buttons and views exist.
		dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));
		dialog.show();
	}

	/**
	 * Looks up the fob's hex id by index for this device and returns silently when there is none.
	 * Otherwise it asks whether to unenroll the fob, runs the request in the background and
	 * reports the result in a toast.
	 */
	private void showFobWarning(int fobIndex) {
		String fobIdHex = null;
		Cursor cursor = mResolver.query(HelixKeyFobsTable.CONTENT_URI,
				new String[]{"_id_hex"}, "device_id_fkey = ? AND fob_index = ?",
				new String[]{mDeviceId, String.valueOf(fobIndex)}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				fobIdHex = cursor.getString(cursor.getColumnIndexOrThrow("_id_hex"));
			}
			cursor.close();
		}
		if (TextUtils.isEmpty(fobIdHex)) {
			return;
		}

		// An effectively final copy is needed so the click lambda can capture it.
		final String finalFobidHex = fobIdHex;
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setCancelable(false);
		b.setTitle(R.string.fob_warning_title);
		b.setMessage(mContext.getString(R.string.fob_warning_message, fobIdHex));
		b.setNegativeButton(android.R.string.cancel, null);
		b.setPositiveButton(R.string.plurals_disable_fob, (dialog, which) -> new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {

            @Override
            protected Boolean doInBackground(Void... args) {
                return AlulaRequest.unenrollSensor(mDeviceId, finalFobidHex, null);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                int resId = success ? R.string.fob_warning_disable_success : R.string.fob_warning_disable_fail;
                StyledToast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
            }
        }.execute(true));
		AlertDialog dialog = b.create();
		dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));
		dialog.show();
	}

	/**
	 * Offers to link the newly granted user to a panel user. The fragment receives this adapter as
	 * its completion listener, so onLinkUserComplete refreshes the list.
	 */
	private void showLinkUser(final String userId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.link_user);
		builder.setMessage(R.string.access_grant_link_user_message);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.link_user, (dialog, which) -> {
            LinkPanelUserDialogFragment fragment = LinkPanelUserDialogFragment.newInstance(
                    mDeviceId, userId, UsersAccessCursorAdapter.this);
            fragment.show(mFragMan, "link_user");
        });

		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));
		dialog.show();
	}
}
