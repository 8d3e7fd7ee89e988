/*
 * A home-screen fragment that shows a one-row list and decides what a tap on that row opens. The
 * decision walks a fixed chain of checks on the current subject held by MainApplication. With no
 * subject it opens the subject picker. While the subject is downloading it only shows a toast. If
 * the subject needs a download, it offers a dialog that deletes the local database and starts a
 * fresh download. With no id or no purchase flag it sends the user to the purchase screen.
 * Otherwise it opens YatiCategoryInfoActivity.
 */
package com.zl.ksassist.activity.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.category.YatiCategoryInfoActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.regist.ValidateBuyActivity;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.activity.subject.SubjectActivity;
import com.zl.ksassist.util.FileUtil;

public class FragmentYati extends Fragment implements OnItemClickListener {

	private ListView lvYati;
	private YatiAdapter adapter;
	/**
	 * The adapter takes its row count and labels from this array, so the list has exactly one row.
	 */
	private String[] yatiArr = {"押题试题"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root view does not take layout params from the
		// container.
		View view = inflater.inflate(R.layout.fragment_yati, null);
		lvYati = (ListView) view.findViewById(R.id.lv_yati);
		adapter = new YatiAdapter();
		lvYati.setAdapter(adapter);
		lvYati.setOnItemClickListener(this);
		return view;
	}

	/**
	 * Casts the host activity, so this fragment must sit inside a HomeActivity or the cast throws;
	 * onItemClick uses it for showAlertDialog.
	 */
	public HomeActivity getParent() {
		return (HomeActivity) getActivity();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The branches are tested in order, and each later one relies on the earlier ones failing,
		// e.g. curSubject is known to be non-null from the second branch on.
		final Subject curSubject = MainApplication.getInstance().getCurrentSubject();
		// 未选择题库
		if (curSubject == null) {
			Toast.makeText(getActivity(), R.string.no_lib, Toast.LENGTH_LONG).show();
			startActivity(new Intent(getActivity(), SubjectActivity.class));
		}
		// 正在下载
		else if (MainApplication.getInstance().isDownloading(curSubject)) {
			Toast.makeText(getActivity(),
					getString(R.string.tip_lib_downloading, MainApplication.getInstance().getCurrentSubject().getName()), Toast.LENGTH_LONG).show();
		}
		// 需要下载
		else if (MainApplication.getInstance().needToDownload(curSubject)) {
			getParent().showAlertDialog(getString(R.string.tip), getString(R.string.tip_download_lib, curSubject.getName()),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// If the local route is empty, nothing is deleted or
									// downloaded and the dialog just closes.
									if (!TextUtils.isEmpty(curSubject.getLocalRoute())) {
										// Swaps the archive extension for the database one, e.g.
										// "lib.zip" becomes "lib.db", so the old extracted
										// database is deleted before the new download.
										String localName = curSubject.getLocalRoute().replace(".zip", ".db");
										FileUtil.deleteFileByName(localName);
										// The download link is rewritten from the "install_"
										// prefix to "installnew_", and the subject is flagged as a
										// new database before the download starts.
										String downlinkNew = curSubject.getDownlink().replace("install_", "installnew_");
										curSubject.setIsNewDb(true);
										DownloadLogic.newInstance().download(curSubject.getName(), downlinkNew, true);
										startActivity(new Intent(getActivity(), DownloadActivity.class));
									}
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
		}
		// id为空
		else if (TextUtils.isEmpty(curSubject.getId())) {
			Toast.makeText(getActivity().getBaseContext(), "您尚未购买押题试题，请先购买！",
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(getActivity(), ValidateBuyActivity.class));
		}
		// 没授权
		else if (!"Y".equals(MainApplication.getInstance().getYatiAuth(curSubject.getId()))) {
			Toast.makeText(getActivity().getBaseContext(), "您尚未购买押题试题，请先购买！",
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(getActivity(), ValidateBuyActivity.class));
		} else {
			// The tapped position is ignored; the launch always passes 0 with the TYPE_YATI mode.
			YatiCategoryInfoActivity.actionLuanch(getActivity(), 0, YatiCategoryInfoActivity.TYPE_YATI);
		}
	}

	/**
	 * Reads the enclosing fragment's yatiArr, so it has one row per array entry.
	 */
	class YatiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return yatiArr.length;
		}

		@Override
		public String getItem(int position) {
			return yatiArr[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Standard holder reuse: views are looked up once per inflated row and then taken from
			// the tag on recycled rows.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity().getBaseContext()).inflate(R.layout.item_fragment_more2, null);
				holder = new ViewHolder();
				holder.tvMore = (TextView) convertView.findViewById(R.id.tv_more);
				holder.tvCount = (TextView)convertView.findViewById(R.id.tv_download_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvMore.setText(getItem(position));
			// The count label is hidden on every bind, including recycled rows, because this list
			// never shows a count.
			holder.tvCount.setVisibility(View.GONE);
			return convertView;
		}

		class ViewHolder {
			TextView tvMore, tvCount;
		}
	}
}
