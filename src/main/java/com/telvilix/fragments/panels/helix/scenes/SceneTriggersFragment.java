/*
 * Shows the triggers of one scene on a device and lets the user delete one or switch it between
 * conditional and unconditional from a popup menu. onStart starts loader 0 (the scene's index and
 * trigger_ids JSON) and loader 2 (the device's online flag). When loader 0 finishes, it turns the
 * JSON into a quoted id list that loader 1 splices into its IN clause. Loader 1 then restarts
 * loader 3, which checks whether any listed trigger is conditional. mOnline, mHasConditions and
 * mSelectedMemberId connect the loaders, the popup and deleteSceneMember; in demo mode deletion
 * edits the local tables, otherwise it sends a websocket request and refreshes later.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.TriggersCursorAdapter;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.HandledRunnable;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneTriggersFragment extends BaseSceneMembersFragment
{
	private static final String TAG = "SceneTriggersFragment";

	/**
	 * Set only by loader 3. It starts false, so the adapter is told about conditions only once a
	 * conditional trigger is found. It also decides whether the popup shows the make_conditional
	 * and make_unconditional items.
	 */
	private boolean mHasConditions;

	/**
	 * Puts the device id and scene id under the same keys that the add button later puts on the
	 * picker intent.
	 */
	public static SceneTriggersFragment newInstance(@NonNull String deviceId, int sceneId)
	{
		Bundle args = new Bundle();
		args.putString("EXTRA_DEVICE_ID", deviceId);
		args.putInt("EXTRA_SCENE_ID", sceneId);

		SceneTriggersFragment fragment = new SceneTriggersFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void createAdapter()
	{
		mAdapter = new TriggersCursorAdapter(getActivity(), mDeviceId, this);
	}

	@Override
	public void deleteSceneMember()
	{
		// Demo mode rewrites the scene's trigger_ids without mSelectedMemberId and then deletes
		// the trigger row. For example, "[3,7,9]" with 7 selected is stored as "[3,9]". An empty
		// stored string writes "[]".
		if (App.sDemoMode)
		{
			final ContentResolver contentResolver = requireContext().getContentResolver();

			Cursor scene = contentResolver.query(HelixScenesTable.CONTENT_URI,
				new String[]{ "trigger_ids" },
				"device_id_fkey = ? AND _id = ?",
				new String[]{ mDeviceId, String.valueOf(mSceneId) }, null);

			JSONArray triggerIds = new JSONArray();
			if (scene != null)
			{
				if (scene.moveToFirst())
				{
					final String triggerIdsString = scene.getString(scene.getColumnIndexOrThrow("trigger_ids"));
					if (!TextUtils.isEmpty(triggerIdsString))
					{
						try
						{
							JSONArray sceneTriggers = new JSONArray(triggerIdsString);

							for (int i = 0; i < sceneTriggers.length(); ++i)
							{
								int triggerId = sceneTriggers.getInt(i);
								if (triggerId != mSelectedMemberId)
									triggerIds.put(triggerId);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					ContentValues values = new ContentValues();
					values.put("trigger_ids", triggerIds.toString());
					contentResolver.update(HelixScenesTable.CONTENT_URI, values,
						"device_id_fkey = ? AND _id = ?",
						new String[]{ mDeviceId, String.valueOf(mSceneId) });
				}
				// The cursor is closed only when the query returned one. The trigger row delete
				// below runs even if no scene row matched.
				scene.close();
			}

			contentResolver.delete(HelixSceneTriggersTable.CONTENT_URI,
				"device_id_fkey = ? AND _id = ?",
				new String[]{ mDeviceId, String.valueOf(mSelectedMemberId) });
		}
		else
		{
			// The live path addresses the scene by mSceneIndex, which loader 0 caches, rather than
			// by its _id. It sends a one-element array of trigger ids.
			JSONArray marks = new JSONArray();
			marks.put(mSelectedMemberId);

			SharedWebSocket.getInstance().requestLocalSceneDeleteTriggers(mDeviceId, mSceneIndex, marks);

			// The refresh runs 3000 ms later and only if the fragment is still attached, since it
			// may be gone by then. The progress indicator shows at once.
			new HandledRunnable()
			{
				@Override
				public void run()
				{
					if (SceneTriggersFragment.this.isAdded())
						SceneTriggersFragment.this.onRefresh();
				}
			}.executeDelayed(3000L);

			showProgress();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		if (id == 0)  // scene columns
		{
			return new CursorLoader(requireContext(),
				HelixScenesTable.CONTENT_URI,
				new String[]{
						"scene_index",
						"trigger_ids",
				},
				"device_id_fkey = ? " +
					"AND _id = ?",
				new String[]{ mDeviceId, String.valueOf(mSceneId) }, null);
		}
		else if (id == 1)  // scene member rows
		{
			// mSceneMembersList is concatenated into the SQL, so this loader must start only after
			// loader 0 has filled it. Rows with not_trigger set are excluded, and rows with
			// ignore_conditions = 1 sort first.
			return new CursorLoader(requireContext(),
				HelixSceneTriggersTable.CONTENT_URI,
				null,
				"device_id_fkey = ? " +
					"AND _id IN (" + mSceneMembersList + ") " +
					"AND not_trigger = 0",
				new String[]{ mDeviceId },
				"ignore_conditions DESC, " +
					"_id");
		}
		else if (id == 2)  // online status
		{
			return new CursorLoader(requireContext(),
				Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
				new String[]{ "online" }, null, null, null);
		}
		else  // id == 3 -- conditions exist
		{
			// Every id other than 0, 1 and 2 lands here. Appending LIMIT 1 to the sort order keeps
			// at most one row, because only whether a row exists matters.
			return new CursorLoader(requireContext(),
				HelixSceneTriggersTable.CONTENT_URI,
				null,
				"device_id_fkey = ? " +
					"AND _id IN (" + mSceneMembersList + ") " +
					"AND conditional = 1",
				new String[]{ mDeviceId },
				"_id LIMIT 1");
		}
	}

	@Override
	public void onItemClick(View v, int position, long id)
	{
		// only handle the click if online
		if (!isConnectedAndOnline(mDeviceId, mOnline)) return;

		// Kept for the menu listener and for deleteSceneMember, which removes this id.
		mSelectedMemberId = (int) id;

		SceneMemberViewHolder viewHolder = (SceneMemberViewHolder) v.getTag();

		BrandablePopupMenu popupMenu = new BrandablePopupMenu(requireContext(), v.findViewById(R.id.scene_member_options));
		popupMenu.inflate(R.menu.scene_member_menu);

		Menu menu = popupMenu.getMenu();
		// The two items are mutually exclusive for a given trigger, and both stay hidden when the
		// scene has no conditional triggers.
		menu.findItem(R.id.make_conditional).setVisible(viewHolder.mUnconditional && mHasConditions);
		menu.findItem(R.id.make_unconditional).setVisible(!viewHolder.mUnconditional && mHasConditions);

		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.show();
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
	{
		final int loaderId = loader.getId();
		if (loaderId == 0)  // load scene index and cache scene members string
		{
			// cache the scene index and the scene member IDs
			if (data != null && data.moveToFirst())
			{
				// Cached for the websocket delete request.
				mSceneIndex = data.getInt(data.getColumnIndexOrThrow("scene_index"));

				String sceneMembersString = data.getString(data.getColumnIndexOrThrow("trigger_ids"));
				try
				{
					// The JSON is rewritten as a quoted SQL list. For example, "[3,7,9]" becomes
					// "'3', '7', '9'" and "[]" becomes "''", which matches no _id.
					mSceneMembersList = new JSONArray(sceneMembersString).toString()
						.replace("[", "'")
						.replace("]", "'")
						.replace(",", "', '");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					mSceneMembersList = "";
				}
			}
			else
			{
				mSceneMembersList = "";
			}

			// restartLoader rebuilds loader 1 with the new list; initLoader would reuse the query
			// built from the old one.
			LoaderManager.getInstance(this).restartLoader(1, null, this);
		}
		else if (loaderId == 1)  // main list of scene members
		{
			((TriggersCursorAdapter) mAdapter).swapCursor(data);

			setListShown(true);
			mSwipe.setRefreshing(false);
			// The list, the swipe spinner and the empty view are updated together, and only after
			// loader 1 delivers.
			updateEmptyStatus();

			// check if scene has conditions
			LoaderManager.getInstance(this).restartLoader(3, null, this);
		}
		else if (loaderId == 2)  // online status
		{
			// The device counts as online only when its row exists and online is exactly 1.
			mOnline = (data != null &&
				data.moveToFirst() &&
				data.getInt(data.getColumnIndexOrThrow("online")) == 1);
		}
		else if (loaderId == 3)  // conditions exist
		{
			// The adapter is notified only when the flag changes, which avoids rebinding on every
			// reload.
			boolean hasConditions = data != null && data.getCount() != 0;
			if (mHasConditions != hasConditions)
			{
				mHasConditions = hasConditions;
				((TriggersCursorAdapter) mAdapter).setHasConditions(mHasConditions);

				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader)
	{
		// Only loader 1's cursor is held by the adapter, so only it must be released here.
		if (loader.getId() == 1)
			((TriggersCursorAdapter) mAdapter).swapCursor(null);
	}

	@Override
	public void onRefresh()
	{
		if (!isConnectedAndOnline(mDeviceId, mOnline))
		{
			// When offline, the spinner is stopped and nothing is reset or reloaded.
			mSwipe.setRefreshing(false);
			return;
		}

		// reset the highest scene trigger index to 0
		ContentValues values = new ContentValues();
		// highest_index_scene_trigger is reset to 0 through the no-notice URI before the base
		// refresh runs.
		values.put("highest_index_scene_trigger", 0);
		requireContext().getContentResolver().update(HelixesTable.CONTENT_URI_NO_NOTICE, values,
			"device_id_fkey = ?", new String[]{mDeviceId});

		super.onRefresh();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Both loaders are restarted on every start. Loaders 1 and 3 follow from loader 0's chain.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
		LoaderManager.getInstance(this).restartLoader(2, null, this);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		setEmptyText(R.string.no_triggers);

		// When both a selected member and a wizard step are remembered (each above -1), the popup
		// is reopened for that member.
		if (mSelectedMemberId > -1 && mWizardStepResume > -1)
			onItemClick(new View(getActivity()), 0, mSelectedMemberId);

		mAddButton.setOnClickListener(v ->
		{
			// only open the picker if online
			if (!isConnectedAndOnline(mDeviceId, mOnline)) return;

			Intent intent = new Intent(getActivity(), SceneMemberPickerActivity.class);
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			intent.putExtra("EXTRA_SCENE_ID", mSceneId);
			// picker_type tells the picker to offer triggers. The result comes back through
			// mStartForResult.
			intent.putExtra("picker_type", "triggers");

			mStartForResult.launch(intent);
		});
	}

	@Override
	void showDeleteConfirmDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setTitle(R.string.dialog_delete_trigger_title);
		builder.setMessage(R.string.dialog_delete_trigger_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, which) ->
		{
			// only delete if online
			if (isConnectedAndOnline(mDeviceId, mOnline))
				deleteSceneMember();
		});

		AlertDialog dialog = builder.create();

		// Branding is applied in the show listener, once the dialog's views exist.
		dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));

		dialog.show();
	}
}
