package com.telvilix.fragments.impersonation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches devices by the entered terms, lists them with section headers, and opens a
 * DeviceDetailFragment for the tapped device. search() runs on the base class's mTaskExecutor and
 * reads its mSearchTerms. It fetches the matching devices, orders non-camera devices before
 * cameras, and submits them to DeviceListAdapter. The adapter diffs the old and new arrays through
 * DeviceDiffCallback, so only changed rows rebind.
 */
public class DeviceSearchFragment extends SearchFragment
{
	private static final String TAG = "DeviceSearchFragment";

	@Override
	protected void createAdapter()
	{
		// The adapter also serves as the SectionCallback for the header decoration, which is why
		// mAdapter is cast to it elsewhere.
		mAdapter = new DeviceListAdapter(requireContext(), this);
	}

	@Override
	public void onItemClick(View view, int position, long id)
	{
		DeviceDetailFragment fragment = DeviceDetailFragment.newInstance(((DeviceListAdapter)mAdapter).getItem(position));

		// Pushed under "device_users"; the user detail screens opened from DeviceDetailFragment
		// stack above it.
		getParentFragmentManager().beginTransaction()
			.replace(R.id.impersonate_frame, fragment, "device_users")
			.addToBackStack("device_users")
			.commitAllowingStateLoss();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mSearchWrapper.setHint(R.string.find_devices_hint);

		RecyclerSectionItemDecoration itemDecoration = new RecyclerSectionItemDecoration(
			R.layout.list_item_section_header,
			false,
			(DeviceListAdapter)mAdapter);

		getListView().addItemDecoration(itemDecoration);

		setEmptyText(R.string.no_devices);
	}

	@Override
	void search()
	{
		new AsyncTask<Void, Void, JSONArray>(mTaskExecutor)
		{
			@Override
			protected JSONArray doInBackground(Void... values)
			{
				// Empty terms give an empty array with no request, which clears the list.
				if(TextUtils.isEmpty(mSearchTerms))
				{
					return new JSONArray();
				}

				String data = AlulaRequest.searchDevices(mSearchTerms);

				if(TextUtils.isEmpty(data))
				{
					return new JSONArray();
				}

				try
				{
					JSONArray array = new JSONObject(data).optJSONArray("data");

					if(array == null || array.length() == 0)
					{
						return new JSONArray();
					}

					ArrayList<JSONObject> devices = new ArrayList<>();

					for(int n = 0; n < array.length(); ++n)
					{
						devices.add(array.optJSONObject(n));
					}

					// Boolean.compare puts false before true, so non-camera devices come first.
					// For example, [camera, panel] becomes [panel, camera], and the stable sort
					// keeps server order within each group.
					devices.sort((a, b) -> {
						JSONObject attributesA = a.optJSONObject("attributes");
						JSONObject attributesB = b.optJSONObject("attributes");

						boolean isCameraA = attributesA.optBoolean("isCamera");
						boolean isCameraB = attributesB.optBoolean("isCamera");

						return Boolean.compare(isCameraA, isCameraB);
					});

					JSONArray result = new JSONArray();

					for(int n = 0; n < devices.size(); ++n)
					{
						result.put(n, devices.get(n));
					}

					return result;
				}
				catch(Exception e)
				{
					// Any failure is logged and falls through to an empty result.
					e.printStackTrace();
				}

				return new JSONArray();
			}

			@Override
			protected void onPostExecute(JSONArray result)
			{
				((DeviceListAdapter)mAdapter).submit(result);
				// Runs on the main thread; the list is shown and the empty text updated after the
				// new array is submitted.
				setListShown(true);
				updateEmptyStatus();
			}

			@Override
			protected void onPreExecute()
			{
				StyledSnackbar.make(mSwipe, R.string.searching_devices, 0).show();
			}

		}.execute(true);
	}

	protected static class DeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements RecyclerSectionItemDecoration.SectionCallback
	{
		/**
		 * Starts as an empty array so getItemCount works before the first submit; submit replaces
		 * it whole.
		 */
		private JSONArray mDevices = new JSONArray();

		private final OnItemClickListener mListener;
		private final LayoutInflater mInflater;

		DeviceListAdapter(Context context, OnItemClickListener listener)
		{
			mListener = listener;
			mInflater = LayoutInflater.from(context);
		}

		public JSONObject getItem(int pos)
		{
			// optJSONObject returns null for an index out of range.
			return mDevices.optJSONObject(pos);
		}

		@Override
		public CharSequence getSectionHeader(int position)
		{
			boolean isPanel = mDevices.optJSONObject(position).optJSONObject("attributes").optBoolean("isPanel");
			Context context = App.getInstance();

			// Panels head the security systems section, and every other device heads the cameras
			// section.
			return isPanel ? context.getString(R.string.security_systems) : context.getString(R.string.cameras);
		}

		@Override
		public boolean isSection(int position)
		{
			if(position == 0)
			{
				// The first row always opens a section.
				return true;
			}

			if(mDevices == null || mDevices.length() < 2)
			{
				return false;
			}

			boolean isPanel = mDevices.optJSONObject(position).optJSONObject("attributes").optBoolean("isPanel");
			boolean isPanelToCompare = mDevices.optJSONObject(position - 1).optJSONObject("attributes").optBoolean("isPanel");

			// A header is drawn only where isPanel differs from the previous row. For example,
			// [panel, panel, camera] starts sections at rows 0 and 2.
			return isPanel != isPanelToCompare;
		}

		@NonNull
		@Override
		public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View v = mInflater.inflate(R.layout.list_item_system, parent, false);
			return new DeviceViewHolder(v, mListener);
		}

		@Override
		public void onBindViewHolder(@NonNull DeviceViewHolder vh, int position)
		{
			JSONObject attributes = mDevices.optJSONObject(position).optJSONObject("attributes");

			vh.mName.setText(attributes.optString("friendlyName"));
			vh.mMac.setText(attributes.optString("mac"));

			if(attributes.optBoolean("isPanel"))
			{
				vh.mIcon.setImageResource(R.drawable.alarm_panel_outline);
			}
			else
			{
				vh.mIcon.setImageResource(R.drawable.cctv);
			}

			// Check for MAC
			String mac = attributes.optString("mac");

			// Also rejects the text "null", which optString can return for a JSON null value. A
			// missing MAC hides its row instead of showing that text.
			if(!TextUtils.isEmpty(mac) && !"null".equalsIgnoreCase(mac))
			{
				vh.mMac.setText(mac);
				vh.mMac.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.mMac.setText(null);
				vh.mMac.setVisibility(View.GONE);
			}

			// A missing online flag reads as false and shows the red indicator.
			if(attributes.optBoolean("online"))
			{
				vh.mStatus.setImageResource(R.drawable.green_circle_10dp);
			}
			else
			{
				vh.mStatus.setImageResource(R.drawable.red_circle_12dp);
			}
		}

		@Override
		public int getItemCount()
		{
			return mDevices.length();
		}

		/**
		 * A null array is treated as empty. The old array is kept so the diff can compare it with
		 * the new one before updates are dispatched.
		 */
		public void submit(JSONArray array)
		{
			if(array == null)
			{
				array = new JSONArray();
			}

			JSONArray old = mDevices;
			mDevices = array;

			DeviceDiffCallback diffCallback = new DeviceDiffCallback(old, mDevices);
			DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);
		}
	}

	/**
	 * Binds the shared system row layout, hiding the online, shortcut and trouble views that the
	 * search list doesn't use.
	 */
	protected static class DeviceViewHolder extends BaseViewHolder
	{
		public final ImageView mIcon;
		public final TextView mMac;
		public final TextView mName;
		public final ImageView mStatus;

		public DeviceViewHolder(View v, OnItemClickListener listener)
		{
			super(v, listener, null);

			mIcon = v.findViewById(R.id.nav_icon);
			mMac = v.findViewById(R.id.system_mac);
			mName = v.findViewById(R.id.system_name);
			mStatus = v.findViewById(R.id.status);

			v.findViewById(R.id.online).setVisibility(View.GONE);
			v.findViewById(R.id.shortcut).setVisibility(View.GONE);
			v.findViewById(R.id.trouble).setVisibility(View.GONE);
		}
	}

	/**
	 * Compares device arrays by id for identity, and by the bound fields for content.
	 */
	private static class DeviceDiffCallback extends DiffUtil.Callback
	{
		private final JSONArray mOldList;
		private final JSONArray mNewList;

		DeviceDiffCallback(JSONArray oldList, JSONArray newList)
		{
			mOldList = oldList;
			mNewList = newList;
		}

		@Override
		public int getOldListSize()
		{
			return mOldList.length();
		}

		@Override
		public int getNewListSize()
		{
			return mNewList.length();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
		{
			JSONObject o = mOldList.optJSONObject(oldItemPosition);
			JSONObject n = mNewList.optJSONObject(newItemPosition);

			// Devices are matched by id, ignoring case, so a reordered device moves instead of
			// being removed and re-added.
			return o.optString("id").equalsIgnoreCase(n.optString("id"));
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
		{
			JSONObject o = mOldList.optJSONObject(oldItemPosition);
			JSONObject n = mNewList.optJSONObject(newItemPosition);

			JSONObject oAttr = o.optJSONObject("attributes");
			JSONObject nAttr = n.optJSONObject("attributes");

			// Content is judged by friendlyName (ignoring case) and the bound mac, isPanel and online values.
			return oAttr.optString("friendlyName").equalsIgnoreCase(nAttr.optString("friendlyName"))
				&& oAttr.optString("mac").equals(nAttr.optString("mac"))
				&& oAttr.optBoolean("isPanel") == nAttr.optBoolean("isPanel")
				&& oAttr.optBoolean("online") == nAttr.optBoolean("online");
		}
	}
}
