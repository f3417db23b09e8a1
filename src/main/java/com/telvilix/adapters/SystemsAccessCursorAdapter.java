/*
 * Binds a cursor of systems, split into security panels and cameras by an is_panel column, to rows
 * showing whether one chosen user has access to each system. Binding reads that user's DeviceUser
 * record for the row and marks Helix panels whose panel user has no PIN with an orange dot. For
 * granted rows it shows the linked panel user; for denied rows on older Helix panels it limits the
 * switch to panels with free user slots. Toggling the switch edits local tables directly in demo
 * mode; otherwise it runs a server request on the shared executor, updates the content provider
 * and refreshes the list. A toggle may then chain follow-up dialogs: link a user, clear the panel
 * user slot, or disable a key fob.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.viewholders.SystemAccessViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.fragments.panels.LinkPanelUserDialogFragment;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnLinkUserCompleteListener;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.users.DeviceUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.PanelUtils;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.widgets.StyledToast;

import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

public class SystemsAccessCursorAdapter extends CursorRecyclerViewAdapter<SystemAccessViewHolder> implements RecyclerSectionItemDecoration.SectionCallback, OnLinkUserCompleteListener {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    /**
     * Id of the user whose access the rows show. Every query and request in this adapter acts on
     * this user, not on the viewer.
     */
    private final String mUserId;
    private final ContentResolver mResolver;
    /**
     * The user being edited, looked up once from mUserId. If this user is the account owner, every
     * row shows access as granted.
     */
    private final AccountUser mClickedUser;
    private final ThreadPoolExecutor mTaskExecutor;
    private final FragmentManager mFragMan;

    /**
     * Switch labels, resolved once here so that binding does not reload the strings for each row.
     */
    private final String mGranted;
    private final String mDenied;

    /**
     * The signed-in user. The access switch gets a listener only when this user is an account
     * user; otherwise it stays disabled.
     */
    private final AccountUser mViewingUser;

    /**
     * The executor runs every grant, revoke and fob request. The fragment manager hosts the
     * link-user dialog.
     */
    public SystemsAccessCursorAdapter(Context context, OnItemClickListener listener, String userId, ThreadPoolExecutor taskExecutor, FragmentManager fragMan) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListener = listener;
        mUserId = userId;
        mResolver = context.getContentResolver();
        mClickedUser = AccountUser.getUser(userId);
        mTaskExecutor = taskExecutor;
        mFragMan = fragMan;

        mGranted = context.getString(R.string.granted);
        mDenied = context.getString(R.string.denied);

        mViewingUser = AccountUser.getSelf();
    }

    /**
     * Returns true only when every condition holds: the device is online, it is not a BAT mini or
     * new Helix, the user has access, it is a Simon Connect, BAT Connect or Alder WTP, its
     * sub-panel is not a key switch, and the matching Helix user row has an empty PIN. A missing
     * row or a null cursor yields false, so no alert is shown.
     */
    private boolean checkForMissingPins(DeviceType deviceType, String deviceId) {
        boolean missing = false;
        if (PanelUtils.isOnline(deviceId)) {
            if (!DeviceType.isBatMini(deviceType) && !DeviceType.isNewHelixFamily(deviceType)) {
                DeviceUser deviceUser = DeviceUser.getDeviceUser(deviceId, mUserId);
                if (deviceUser.hasAccess()) {
                    if (deviceType == DeviceType.SIMON_CONNECT || deviceType == DeviceType.BAT_CONNECT || DeviceType.isAlderWtp(deviceType)) {
                        if (!SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(deviceId))) {
                            // Reads the PIN of the panel user slot assigned to this device user;
                            // the slot number comes from the DeviceUser record.
                            Cursor users = mResolver.query(
                                    HelixUsersTable.CONTENT_URI,
                                    new String[]{"user_pin"},
                                    "device_id_fkey = ? AND user_number = ?",
                                    new String[]{deviceId, deviceUser.getPanelUserIndex()},
                                    null
                            );
                            if (users != null) {
                                if (users.moveToFirst()) {
                                    String pin = users.getString(users.getColumnIndexOrThrow("user_pin"));
                                    missing = TextUtils.isEmpty(pin);
                                }
                                users.close();
                            }
                        }
                    }
                }
            }
        }
        return missing;
    }

    /**
     * Labels a row by its is_panel flag: 1 gives the security systems heading and any other value
     * gives the cameras heading. A position the cursor cannot reach gives an empty string.
     */
    @Override
    public CharSequence getSectionHeader(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            int isPanelInt = cursor.getInt(cursor.getColumnIndexOrThrow("is_panel"));
            if (isPanelInt == 1) {
                return mContext.getString(R.string.security_systems);
            } else {
                return mContext.getString(R.string.cameras);
            }
        }
        return "";
    }

    /**
     * A row starts a new section when its is_panel flag differs from the previous row's. For
     * example, flags 1, 1, 0 mark rows 0 and 2. Row 0 always starts a section.
     */
    @Override
    public boolean isSection(int position) {
        if (position == 0) {
            return true;
        }

        boolean result = false;
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            int isPanelInt = cursor.getInt(cursor.getColumnIndexOrThrow("is_panel"));
            boolean isPanel = isPanelInt == 1;

            // This leaves the shared cursor on the previous row once the call returns.
            cursor.moveToPosition(position - 1);
            int wasPanelInt = cursor.getInt(cursor.getColumnIndexOrThrow("is_panel"));
            boolean wasPanel = wasPanelInt == 1;

            result = isPanel != wasPanel;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final SystemAccessViewHolder holder, Cursor cursor) {
        // The listener is detached first. Otherwise setChecked below would fire the previous row's
        // listener on a recycled holder and send a grant or revoke request for the wrong row.
        holder.mAccess.setOnCheckedChangeListener(null);
        final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        // Per-row state is reset because holders are recycled. mFobIndex is filled later only for
        // linked new Helix users; -1 means no fob.
        holder.mDeviceId = deviceId;
        holder.mDeviceUserApiId = null;
        holder.mFobIndex = -1;
        holder.mUserNumber = null;
        holder.mLinked.setText(null);
        holder.mLinked.setVisibility(View.GONE);

        final DeviceType deviceType = DeviceType.determineDeviceType(holder.mDeviceId);
        DeviceUser deviceUser = DeviceUser.getDeviceUser(deviceId, mUserId);

        holder.mName.setOnClickListener(null);
        holder.mDeviceUserApiId = deviceUser.getApiId();
        holder.mUserNumber = deviceUser.getPanelUserIndex();

        if (DeviceType.isHelixFamily(deviceType)) {
            // Only Helix-family rows are checked for a missing PIN, and only those can get the
            // orange dot.
            boolean showRedAlert = checkForMissingPins(deviceType, holder.mDeviceId);
            if (showRedAlert) {
                // Two spaces are appended and the image span covers only the last one, so the dot
                // sits one space after the name.
                SpannableString ss = new SpannableString(name + "  ");
                ImageSpan image = new ImageSpan(mContext, R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
                ss.setSpan(image, ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.mName.setText(ss);
            } else {
                holder.mName.setText(name);
            }
        } else {
            holder.mName.setText(name);
        }
        // The account owner is shown with access on every system, even without a DeviceUser record
        // granting it.
        boolean access = deviceUser.hasAccess() || mClickedUser.isAccountOwner();
        String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
        if (TextUtils.isEmpty(mac)) {
            holder.mMac.setVisibility(View.GONE);
        } else {
            holder.mMac.setVisibility(View.VISIBLE);
        }
        holder.mMac.setText(mac);

        if (deviceType == DeviceType.CAMERA) {
            holder.mIcon.setImageResource(R.drawable.cctv);
        } else {
            holder.mIcon.setImageResource(R.drawable.alarm_panel_outline);
        }

        holder.mAccess.setChecked(access);

        // Because an owner always has access set to true, an owner's switch is disabled here,
        // while any other user's switch is enabled.
        if (mViewingUser.isAccountUser()) {
            if (access && mClickedUser.isAccountOwner()) {
                holder.mAccess.setEnabled(false);
            } else if (!access && mClickedUser.isAccountOwner()) {
                holder.mAccess.setEnabled(true);
            } else {
                holder.mAccess.setEnabled(!mClickedUser.isAccountOwner());
            }
            // The holder's ids are copied into finals when the switch is toggled. The background
            // tasks then keep them even if the holder is rebound to another row before they
            // finish.
            holder.mAccess.setOnCheckedChangeListener((buttonView, isChecked) -> {
                final String deviceUserApiId = holder.mDeviceUserApiId;
                final String userNumber = holder.mUserNumber;
                final int fobIndex = holder.mFobIndex;
                // Demo mode edits local tables only. Granting inserts a DeviceUsers row with a
                // random id and, for Helix devices, recreates the demo Helix users. Revoking
                // deletes the rows matching the holder's ids.
                if (App.sDemoMode) {
                    if (isChecked) {
                        ContentValues cv = new ContentValues();
                        cv.put("_id", UUID.randomUUID().toString());
                        cv.put("device_id_fkey", holder.mDeviceId);
                        cv.put("user_id_fkey", mUserId);
                        mResolver.insert(DeviceUsersTable.CONTENT_URI, cv);

                        if (DeviceType.isHelixFamily(deviceType)) {
                            Demo.createHelixUsers(mResolver);
                        }
                    } else {
                        mResolver.delete(DeviceUsersTable.CONTENT_URI, "_id = ?", new String[]{holder.mDeviceUserApiId});
                        if (DeviceType.isHelixFamily(deviceType)) {
                            mResolver.delete(HelixUsersTable.CONTENT_URI, "user_number = ?", new String[]{holder.mUserNumber});
                        }
                    }
                    notifyDataSetChanged();
                } else {
                    if (App.isConnected()) {
                        if (isChecked) {
                            // Grant path: the server returns the new device-user id, which becomes
                            // the local DeviceUsers row key.
                            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                                @Override
                                protected void onPreExecute() {
                                    StyledSnackbar.make(holder.mAccess, R.string.toast_granting_access, 0).show();
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    String apiId = AlulaRequest.grantUserAccess(deviceId, mUserId);
                                    // An empty or null id from the server means the grant failed,
                                    // so nothing is written locally.
                                    if (!TextUtils.isEmpty(apiId)) {
                                        ContentValues cv = new ContentValues();
                                        cv.put("_id", apiId);
                                        cv.put("device_id_fkey", deviceId);
                                        cv.put("user_id_fkey", mUserId);
                                        mResolver.insert(DeviceUsersTable.CONTENT_URI, cv);

                                        // Only older Helix panels re-read their user table after a
                                        // grant. The half-second pause runs on the background
                                        // thread before that fetch.
                                        if (DeviceType.isHelixFamily(deviceType) && !DeviceType.isNewHelixFamily(deviceType)) {
                                            SystemClock.sleep(500);

                                            String data = AlulaRequest.getHelixUsers(deviceId);
                                            if (!TextUtils.isEmpty(data)) {
                                                // Mark existing users stale, refresh them, then drop those not refreshed
                                                ContentValues cv2 = new ContentValues();
                                                cv2.put("updated", false);
                                                mResolver.update(
                                                        HelixUsersTable.CONTENT_URI,
                                                        cv2,
                                                        "device_id_fkey = ?",
                                                        new String[]{deviceId}
                                                );
                                                // Any row that the handler leaves with updated = 0
                                                // is removed by the delete that follows.
                                                AlulaResponse.handleHelixUsers(mResolver, deviceId, data);

                                                mResolver.delete(
                                                        HelixUsersTable.CONTENT_URI,
                                                        "device_id_fkey = ? AND updated = 0",
                                                        new String[]{deviceId}
                                                );
                                            } else {
                                                // An empty user list makes the grant report failure
                                                // to the UI, even though the DeviceUsers row is
                                                // already inserted.
                                                return false;
                                            }
                                        }

                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // Rebinding runs in every case. On failure no row was
                                    // inserted, so the switch returns to its stored unchecked
                                    // state.
                                    notifyDataSetChanged();
                                    if (result) {
                                        // After a successful grant, new Helix panels offer to link
                                        // a panel user. Other Helix panels, except the BAT mini,
                                        // open the user options screen for this device and user.
                                        if (DeviceType.isNewHelixFamily(deviceType)) {
                                            showLinkUser(deviceId);
                                        } else if (DeviceType.isHelixFamily(deviceType) && !DeviceType.isBatMini(deviceType)) {
                                            Intent intent = new Intent(mContext, UserOptionsActivity.class);
                                            intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                                            intent.putExtra("EXTRA_USER_ID", mUserId);
                                            intent.putExtra("EXTRA_PARENT_ID", mViewingUser.getParentId());
                                            intent.putExtra("master", mClickedUser.isAccountUser());
                                            mContext.startActivity(intent);
                                        }
                                    } else {
                                        StyledSnackbar.make(holder.mAccess, R.string.toast_could_not_grant_access, 0).show();
                                    }
                                }
                            }.execute(true);
                        } else {
                            // Revoke path: local rows are deleted only after the server confirms
                            // the removal.
                            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                                @Override
                                protected void onPreExecute() {
                                    StyledSnackbar.make(holder.mAccess, R.string.toast_denying_access, 0).show();
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Uses the device-user id captured when the switch was toggled.
                                    boolean result = AlulaRequest.removeUserAccess(deviceUserApiId);
                                    if (result) {
                                        mResolver.delete(DeviceUsersTable.CONTENT_URI, "_id = ?", new String[]{deviceUserApiId});
                                        if (DeviceType.isHelixFamily(deviceType) && !DeviceType.isNewHelixFamily(deviceType)) {
                                            // The panel user row is matched by both slot and
                                            // device, so slots with the same number on other
                                            // panels stay untouched.
                                            mResolver.delete(HelixUsersTable.CONTENT_URI, "user_number = ? AND device_id_fkey = ?", new String[]{userNumber, deviceId});
                                        }
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    if (result) {
                                        // A revoked user who held a panel slot gets the
                                        // delete-panel-user prompt, which can itself lead on to
                                        // the fob warning. Without a slot, a known fob index goes
                                        // straight to the fob warning.
                                        if (!TextUtils.isEmpty(userNumber)) {
                                            showDeletePanelUser(deviceId, userNumber, fobIndex);
                                        } else if (fobIndex > -1) {
                                            showFobWarning(deviceId, fobIndex);
                                        }
                                    } else {
                                        StyledSnackbar.make(holder.mAccess, R.string.toast_could_not_deny_access, 0).show();
                                    }
                                    notifyDataSetChanged();
                                }
                            }.execute(true);
                        }
                    } else {
                        StyledSnackbar.make(holder.mAccess, R.string.not_connected_to_service, 0).show();
                    }
                }
            });
        } else {
            holder.mAccess.setEnabled(false);
        }

        // The label follows the switch state just set, whether that state came from a real grant
        // or from the account-owner rule.
        if (holder.mAccess.isChecked()) {
            holder.mAccess.setText(mGranted);
            if (DeviceType.isNewHelixFamily(deviceType)) {
                // A new Helix user with access but no panel slot is shown as not linked.
                if (TextUtils.isEmpty(holder.mUserNumber)) {
                    holder.mLinked.setText(R.string.no_linked_user);
                } else {
                    boolean found = true;
                    String linked = null;

                    // The sort argument carries a LIMIT clause, so at most one Helix user row
                    // comes back for this slot.
                    Cursor helixUsers = mResolver.query(
                            HelixUsersTable.CONTENT_URI,
                            new String[]{"display_name", "fob_index_fkey"},
                            "device_id_fkey = ? AND user_number = ?",
                            new String[]{holder.mDeviceId, holder.mUserNumber},
                            "user_number LIMIT 1"
                    );

                    // The fallback label numbers slots from one, so user_number 0 shows as user 1.
                    // A display name, when present, is appended in brackets.
                    linked = mContext.getString(R.string.unknown_user, Integer.parseInt(holder.mUserNumber) + 1);

                    if (helixUsers != null) {
                        if (helixUsers.moveToFirst()) {
                            String displayName = helixUsers.getString(helixUsers.getColumnIndexOrThrow("display_name"));
                            // The fob index read here is the one the revoke path later passes to
                            // the fob warning.
                            holder.mFobIndex = helixUsers.getInt(helixUsers.getColumnIndexOrThrow("fob_index_fkey"));

                            if (!TextUtils.isEmpty(displayName)) {
                                linked += " (" + displayName + ")";
                            }
                        } else {
                            found = false;
                        }
                        helixUsers.close();
                    } else {
                        found = false;
                    }

                    // If no matching Helix user row exists, the label says user not found instead
                    // of the numbered fallback.
                    if (!found) {
                        linked = mContext.getString(R.string.user_not_found);
                    }

                    holder.mLinked.setText(mContext.getString(R.string.linked_to, linked));
                }
                holder.mLinked.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mAccess.setText(mDenied);
            // On older Helix panels, an enabled switch stays enabled only while the panel has free
            // user slots. For example, max_users 8 with 8 user rows disables it. A missing Helixes
            // row leaves max_users at 0, which also disables the switch.
            if (holder.mAccess.isEnabled()) {
                if (DeviceType.isHelixFamily(deviceType) && !DeviceType.isNewHelixFamily(deviceType)) {
                    int maxUsers = 0;
                    int currentUsers = 0;

                    Cursor helixDetails = mResolver.query(HelixesTable.CONTENT_URI, new String[]{"max_users"}, "device_id_fkey = ?", new String[]{holder.mDeviceId}, null);
                    if (helixDetails != null) {
                        if (helixDetails.moveToFirst()) {
                            maxUsers = helixDetails.getInt(helixDetails.getColumnIndexOrThrow("max_users"));
                        }
                        helixDetails.close();
                    }

                    // Every Helix user row for the device counts toward the limit, whatever its
                    // contents.
                    Cursor helixUsers = mResolver.query(HelixUsersTable.CONTENT_URI, new String[]{"user_number"}, "device_id_fkey = ?", new String[]{holder.mDeviceId}, null);
                    if (helixUsers != null) {
                        currentUsers = helixUsers.getCount();
                        helixUsers.close();
                    }

                    holder.mAccess.setEnabled(currentUsers < maxUsers);
                }
            }
        }
    }

    @Override
    public SystemAccessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_system_access, parent, false);
        return new SystemAccessViewHolder(v, mListener);
    }

    /**
     * Called when the link dialog finishes, whether or not linking succeeded. The list is rebound
     * so the linked label shows the current slot.
     */
    @Override
    public void onLinkUserComplete(boolean linked) {
        notifyDataSetChanged();
    }

    /**
     * Asks whether to clear the panel slot the revoked user held. Confirming sends a user
     * configuration with empty values for that slot, then clears the name, PIN and fob on the
     * local Helix user row and detaches the slot from DeviceUsers rows. Finally it offers the fob
     * warning if a fob was tied to the slot. Cancel leaves everything as it was.
     */
    private void showDeletePanelUser(final String deviceId, String userNumber, final int fobIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Back and outside taps do not dismiss the dialog, so one of the buttons must be chosen.
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_delete_panel_user_title);
        builder.setMessage(R.string.dialog_delete_panel_user_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_panel_user_btn, (dialog, which) -> {
            // userNumber comes from a non-empty slot string on the revoke path and is parsed here
            // into the panel's slot number.
            int user = Integer.parseInt(userNumber);
            SharedWebSocket.getInstance().requestSetUserConfigurationGlobal(deviceId, user, null, null, -1, null);

            ContentValues cv = new ContentValues();
            cv.putNull("display_name");
            cv.putNull("user_pin");
            cv.put("fob_index_fkey", -1);
            mResolver.update(
                    HelixUsersTable.CONTENT_URI,
                    cv,
                    "device_id_fkey = ? AND user_number = ?",
                    new String[]{deviceId, userNumber}
            );

            // The same ContentValues is reused, so it is cleared to keep the Helix columns out of
            // the DeviceUsers update.
            cv.clear();
            cv.putNull("panel_user_index");
            mResolver.update(
                    DeviceUsersTable.CONTENT_URI,
                    cv,
                    "device_id_fkey = ? AND panel_user_index = ?",
                    new String[]{deviceId, userNumber}
            );

            if (fobIndex >= 0) {
                showFobWarning(deviceId, fobIndex);
            }
        });
        AlertDialog alert = builder.create();
        // Branding is applied in the show listener, once the dialog's views exist.
        alert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(alert));
        alert.show();
    }

    /**
     * Looks up the fob's hex id by device and fob index; with no row or an empty id it shows
     * nothing. Otherwise confirming runs an unenroll request in the background and reports the
     * outcome in a long toast.
     */
    private void showFobWarning(String deviceId, int fobIndex) {
        String fobIdHex = null;
        Cursor fobs = mResolver.query(
                HelixKeyFobsTable.CONTENT_URI,
                new String[]{"_id_hex"},
                "device_id_fkey = ? AND fob_index = ?",
                new String[]{deviceId, String.valueOf(fobIndex)},
                null
        );
        if (fobs != null) {
            if (fobs.moveToFirst()) {
                fobIdHex = fobs.getString(fobs.getColumnIndexOrThrow("_id_hex"));
            }
            fobs.close();
        }

        if (TextUtils.isEmpty(fobIdHex)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.fob_warning_title);
        builder.setMessage(mContext.getString(R.string.fob_warning_message, fobIdHex));
        builder.setNegativeButton(android.R.string.cancel, null);
        // The lambda needs an effectively final copy, because fobIdHex is reassigned above.
        String finalFobIdHex = fobIdHex;
        builder.setPositiveButton(R.string.plurals_disable_fob, (dialog, which) -> new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return AlulaRequest.unenrollSensor(deviceId, finalFobIdHex, null);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                int messageId = result ? R.string.fob_warning_disable_success : R.string.fob_warning_disable_fail;
                StyledToast.makeText(mContext, messageId, Toast.LENGTH_LONG).show();
            }
        }.execute(true));
        AlertDialog alert = builder.create();
        alert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(alert));
        alert.show();
    }

    /**
     * Shown after a grant on a new Helix panel. Passing this adapter as the listener makes
     * onLinkUserComplete refresh the list when the link dialog closes.
     */
    private void showLinkUser(final String deviceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.link_user);
        builder.setMessage(R.string.access_grant_link_user_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.link_user, (dialog, which) -> {
            LinkPanelUserDialogFragment frag = LinkPanelUserDialogFragment.newInstance(deviceId, mUserId, SystemsAccessCursorAdapter.this);
            frag.show(mFragMan, "link_user");
        });
        AlertDialog alert = builder.create();
        alert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(alert));
        alert.show();
    }
}
