/*
 * Shows one device's details and the users linked to it, grouped into primary and sub-user
 * sections. newInstance stores the device JSON as a string argument, onCreate parses it, and
 * onViewCreated fills the header views and starts getDeviceUsers. getDeviceUsers runs two requests
 * on a per-view single-thread executor: first the device's user links, then the account users for
 * the collected ids. It sorts the users by type and hands them to the sectioned adapter. Tapping a
 * user replaces the shared frame with a UserDetailFragment, and onDestroyView shuts the executor
 * down.
 */
package com.telvilix.fragments.impersonation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailFragment extends CustomListFragment
{
	private static final String TAG = "DeviceDetailFragment";

	/**
	 * Parsed in onCreate from the "device" argument and read by getDeviceUsers and onViewCreated;
	 * it stays null if parsing fails.
	 */
	private JSONObject mDevice;

	/**
	 * Created in onCreateView and shut down in onDestroyView, so each view gets its own executor
	 * and fetches run one at a time.
	 */
	private ThreadPoolExecutor mTaskExecutor;

	public static DeviceDetailFragment newInstance(JSONObject device)
	{
		Bundle bundle = new Bundle();
		// A Bundle cannot hold a JSONObject, so the device travels as its JSON text and onCreate
		// parses it back.
		bundle.putString("device", device.toString());

		DeviceDetailFragment fragment = new DeviceDetailFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void createAdapter()
	{
		// The sectioned subclass also serves as the SectionCallback for the header decoration,
		// which is why mAdapter is cast to it in onItemClick and onViewCreated.
		mAdapter = new SectionedUserListAdapter(requireContext(), this);
	}

	/**
	 * Two-step fetch: the device's user links give user ids, and those ids are used to request the
	 * full account users. Every failure or empty step yields an empty array rather than an error.
	 */
	private void getDeviceUsers()
	{
		new AsyncTask<Void, Void, JSONArray>(mTaskExecutor)
		{
			@Override
			protected JSONArray doInBackground(Void... values)
			{
				// An empty device id ends the task with an empty list, and no request is made.
				mDeviceId = mDevice.optString("id");

				if(TextUtils.isEmpty(mDeviceId))
				{
					return new JSONArray();
				}

				String userData = AlulaRequest.getDeviceUsers(mDeviceId);

				if(TextUtils.isEmpty(userData))
				{
					return new JSONArray();
				}

				try
				{
					JSONArray array = new JSONObject(userData).optJSONArray("data");

					if(array == null || array.length() == 0)
					{
						return new JSONArray();
					}

					// A set collapses repeated ids, so a user linked twice to the device is
					// requested once.
					HashSet<String> userIds = new HashSet<>();

					JSONObject attributes;
					JSONObject obj;
					String userId;

					for(int n = 0; n < array.length(); ++n)
					{
						obj = array.optJSONObject(n);

						if(obj == null)
						{
							continue;
						}

						attributes = obj.optJSONObject("attributes");

						if(attributes == null)
						{
							continue;
						}

						userId = attributes.optString("userId");

						if(!TextUtils.isEmpty(userId))
						{
							userIds.add(userId);
						}
					}

					if(userIds.isEmpty())
					{
						return new JSONArray();
					}

					// The second request returns the user records that the adapter shows.
					String response = AlulaRequest.getAccountUsersFiltered(userIds);

					if(TextUtils.isEmpty(response))
					{
						return new JSONArray();
					}

					array = new JSONObject(response).optJSONArray("data");

					if(array == null || array.length() == 0)
					{
						return new JSONArray();
					}

					ArrayList<JSONObject> users = new ArrayList<>();

					for(int n = 0; n < array.length(); ++n)
					{
						users.add(array.optJSONObject(n));
					}

					// Sort the users, treating type 96 the same as 32
					users.sort((a, b) -> {
						JSONObject attributes1 = a.optJSONObject("attributes");
						JSONObject attributes2 = b.optJSONObject("attributes");

						int sortA;
						int sortB;

						int type = attributes1.optInt("uType");

						switch(type)
						{
							case 96:
								sortA = 32;
								break;
							default:
								sortA = type;
						}

						int type2 = attributes2.optInt("uType");

						switch(type2)
						{
							case 96:
								sortB = 32;
								break;
							default:
								sortB = type2;
						}

						return Integer.compare(sortA, sortB);
					});

					// The users are copied back into a JSONArray in sorted order, because the
					// adapter takes an array.
					JSONArray result = new JSONArray();

					for(int n = 0; n < users.size(); ++n)
					{
						result.put(n, users.get(n));
					}

					return result;
				}
				catch(JSONException e)
				{
					// A malformed response is only logged, and the list shows empty.
					e.printStackTrace();
					return new JSONArray();
				}
			}

			@Override
			protected void onPostExecute(JSONArray result)
			{
				((UserSearchFragment.UserListAdapter)mAdapter).submit(result);
				setListShown(true);
				updateEmptyStatus();
			}

			@Override
			protected void onPreExecute()
			{
				// Shown before the background work starts.
				StyledSnackbar.make(mSwipe, R.string.searching_users, 0).show();
			}

		}.execute(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();

		// A fragment built without newInstance fails at once instead of later on a null device.
		if(bundle == null)
		{
			throw new RuntimeException("missing bundle, use instance method");
		}

		String device = bundle.getString("device");

		try
		{
			mDevice = new JSONObject(device);
		}
		catch(Exception e)
		{
			// A parse failure is only logged, leaving mDevice null.
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A fresh executor is made for each view because onDestroyView shuts the previous one
		// down.
		mTaskExecutor = AsyncTask.newSingleThreadExecutor();

		return inflater.inflate(R.layout.fragment_impersonate_device_details, container, false);
	}

	@Override
	public void onDestroyView()
	{
		// ThreadPoolExecutor.shutdown still runs work already queued but refuses new tasks.
		mTaskExecutor.shutdown();

		super.onDestroyView();
	}

	@Override
	public void onItemClick(View view, int position, long id)
	{
		FragmentManager fm = getParentFragmentManager();

		// Pop any existing user detail fragment before adding a new one
		fm.popBackStack("user_detail", FragmentManager.POP_BACK_STACK_INCLUSIVE);

		// The clicked position indexes the adapter's sorted array directly.
		UserDetailFragment frag = UserDetailFragment.newInstance(((SectionedUserListAdapter)mAdapter).getItem(position));

		// The tag and back-stack name match the name popped above. At most one user detail entry
		// stays on the stack, so repeated taps don't stack up detail screens.
		fm.beginTransaction()
			.replace(R.id.impersonate_frame, frag, "user_detail")
			.addToBackStack("user_detail")
			.commitAllowingStateLoss();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ActionBar ab = ((AppCompatActivity)requireActivity()).getSupportActionBar();

		ab.setTitle(R.string.impersonate_user);
		ab.setSubtitle(R.string.device_detail);

		// The header views are filled from the attributes friendlyName, mac, programId, autoCfg
		// and onlineStatus.
		JSONObject attributes = mDevice.optJSONObject("attributes");

		ClipboardManager clipboard = (ClipboardManager)requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
		View copyTo;

		// Trimming makes a whitespace-only name count as empty. For example, "  " becomes "",
		// which hides its copy button.
		String systemName = attributes.optString("friendlyName").trim();

		TextView systemNameTxt = view.findViewById(R.id.system_name);
		systemNameTxt.setText(systemName);
		copyTo = view.findViewById(R.id.copy_name);

		if(TextUtils.isEmpty(systemName))
		{
			copyTo.setVisibility(View.GONE);
		}
		else
		{
			copyTo.setOnClickListener(v -> {
				String label = getString(R.string.system_name);

				ClipData clip = ClipData.newPlainText(label, systemName);
				clipboard.setPrimaryClip(clip);
			});
		}

		String mac = attributes.optString("mac").trim();
		TextView macTxt = view.findViewById(R.id.mac_address);
		macTxt.setText(mac);
		copyTo = view.findViewById(R.id.copy_mac);

		if(TextUtils.isEmpty(mac))
		{
			copyTo.setVisibility(View.GONE);
		}
		else
		{
			copyTo.setOnClickListener(v -> {
				String label = getString(R.string.mac);

				ClipData clip = ClipData.newPlainText(label, mac);
				clipboard.setPrimaryClip(clip);
			});
		}

		TextView deviceType = view.findViewById(R.id.device_type);
		int cfgType = attributes.optInt("autoCfg");
		// The type is derived from the device's programId and autoCfg together. Its string is both
		// shown and used as the copied text.
		DeviceType type = DeviceType.determineDeviceType(attributes.optInt("programId"), cfgType);
		deviceType.setText(type.getStringResourceId());

		copyTo = view.findViewById(R.id.copy_type);

		if(TextUtils.isEmpty(mac))
		{
			copyTo.setVisibility(View.GONE);
		}
		else
		{
			copyTo.setOnClickListener(v -> {
				String label = getString(R.string.device_type);

				ClipData clip = ClipData.newPlainText(label, getString(type.getStringResourceId()));
				clipboard.setPrimaryClip(clip);
			});
		}

		// A missing onlineStatus reads as false and shows offline.
		boolean onlineStatus = attributes.optBoolean("onlineStatus");
		TextView status = view.findViewById(R.id.status);
		status.setText(onlineStatus ? R.string.online : R.string.offline);

		RecyclerSectionItemDecoration itemDecoration = new RecyclerSectionItemDecoration(
			R.layout.list_item_section_header,
			false,
			(SectionedUserListAdapter)mAdapter);

		getListView().addItemDecoration(itemDecoration);

		// Shown when the fetched user list comes back empty.
		setEmptyText(R.string.no_interactive_users);

		// The fetch starts only after the decoration and empty text are set, so its result lands
		// in a ready list.
		getDeviceUsers();
	}

	/**
	 * Adds section headers to the user list, reading the mUsers array of the parent adapter in the
	 * sorted order from getDeviceUsers.
	 */
	private static class SectionedUserListAdapter extends UserSearchFragment.UserListAdapter implements RecyclerSectionItemDecoration.SectionCallback
	{
		SectionedUserListAdapter(Context context, OnItemClickListener listener)
		{
			super(context, listener);
		}

		@Override
		public CharSequence getSectionHeader(int position)
		{
			int rawType = mUsers.optJSONObject(position).optJSONObject("attributes").optInt("uType");
			int type;

			switch(rawType)
			{
				case 96:
					// 96 is folded into 32, as in the sort, so a type-96 user gets the primary
					// users header.
					type = 32;
					break;
				default:
					type = rawType;
			}

			// The static adapter has no fragment, so it uses the application context for strings.
			Context context = App.getInstance();

			return (type == 32) ? context.getString(R.string.primary_users) : context.getString(R.string.sub_users);
		}

		@Override
		public boolean isSection(int position)
		{
			if(position == 0)
			{
				// The first row always opens a section.
				return true;
			}

			if(mUsers == null || mUsers.length() < 2)
			{
				return false;
			}

			int userType = mUsers.optJSONObject(position).optJSONObject("attributes").optInt("uType");
			int previousType = mUsers.optJSONObject(position - 1).optJSONObject("attributes").optInt("uType");

			// A section starts where primary status (32 or 96) changes between neighbours. For
			// types [16, 32, 96], rows 0 and 1 start sections, and row 2 does not, since 32 and 96
			// are both primary.
			return (userType == 32 || userType == 96) != (previousType == 32 || previousType == 96);
		}
	}
}
