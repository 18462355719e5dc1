/*
 * Shows the user's works queried with status "1" in a paged list, 20 per page, with publish, edit
 * and delete actions on each row. request() resets to page 1 and replaces the whole list, while
 * loadMore() asks for the page after mPageIndex and appends it. Both list calls share mDisposable,
 * so starting one cancels the other. Publish and delete calls share mOtherDisposable instead, so
 * they never cancel a list load. After either one succeeds, the list may be reloaded from page 1.
 */
package com.brinenix.hf.cet.activity.myworksfragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.WorkDetailActivity;
import com.brinenix.hf.cet.activity.WorkReleaseActivity;
import com.brinenix.hf.cet.dialog.LoadingDialog;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.event.work.WorkReleaseEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.musiccircle.WorkEntity;
import com.brinenix.hf.cet.mvp.BaseFragment;
import com.brinenix.hf.cet.mvp.XBaseViewHolder;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.UserApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicCircleJson;
import com.brinenix.hf.cet.view.AdapterLoadMoreView;
import com.brinenix.hf.cet.view.StatusView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyWorkDraftListFragment extends BaseFragment{
	/**
	 * Created in onViewCreated, so request() and loadMore() must not run before the view exists.
	 */
	WorksAdapter mAdapter;
	/**
	 * Last page that loaded with data. request() sets it to 1, and loadMore() raises it only after
	 * a non-empty page: after request and two good loadMores it is 3, and the next call asks for
	 * current=4.
	 */
	int mPageIndex;
	/**
	 * Handle of the running list call, shared by request and loadMore so that only one of them is
	 * in flight.
	 */
	Disposable mDisposable;
	/**
	 * Handle of the running publish or delete call; it is also cancelled through the callback
	 * given to LoadingDialog.show.
	 */
	Disposable mOtherDisposable;
	StatusView mStatusView;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View contentView=inflater.inflate(R.layout.fragment_my_work_draft,container,false);
		return contentView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RecyclerView recyclerView=view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter is assigned inline so its load-more module can be configured right below,
		// before the first request.
		recyclerView.setAdapter(mAdapter = new WorksAdapter());
		//加载布局
		mAdapter.getLoadMoreModule().setLoadMoreView(new AdapterLoadMoreView("作品已全部加载"));
		//加载监听
		mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::loadMore);
		//自动加载
		mAdapter.getLoadMoreModule().setAutoLoadMore(true);
		//是否回显示一页时加载更多
		mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(true);

		mStatusView=view.findViewById(R.id.status_view);
		request();
	}

	/**
	 * Cancels the running list call if it is still live, then clears the field; with nothing
	 * running it only clears the field.
	 */
	private void stopRequest(){
		if(mDisposable!=null&&!mDisposable.isDisposed()){
			mDisposable.dispose();
		}
		mDisposable=null;
	}

	/**
	 * Full reload: cancels any list call, shows the loading state, and replaces the adapter data
	 * with page 1.
	 */
	private void request() {
		this.stopRequest();
		mStatusView.showLoading();

		mPageIndex=1;
		Map<String, String> map =new HashMap<>();
		map.put("current", String.valueOf(mPageIndex));
		map.put("size", "20");
		map.put("status","1");

		RetrofitManager.getApi(UserApi.class)
				.getMyWorks(map)
				.subscribeOn(Schedulers.newThread())
				.map(MResponse::getRawData)
				.map(MusicCircleJson::parserSearchWorks)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ObserverAdapter<List<WorkEntity>>(getActivity()){
					@Override
					public void onSubscribe(Disposable d) {
						// Stored so stopRequest, a later reload or onDestroy can cancel this call.
						mDisposable=d;
					}

					@Override
					public void onNext(List<WorkEntity> o) {
						stopRequest();
						// Replaces the data even when the page is empty, so rows left over from
						// before a delete or publish are dropped.
						mAdapter.setNewInstance(o);
						if(Helper.SetUtil.isListValid(o)){
							mStatusView.dis();
							// Load more is turned back on and marked complete so that scrolling to
							// the footer can ask for page 2.
							mAdapter.getLoadMoreModule().setEnableLoadMore(true);
							mAdapter.getLoadMoreModule().loadMoreComplete();
						}else {
							mStatusView.showEmpty("暂无保存的作品");
						}
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						stopRequest();
						// The failure view's retry reruns the whole page-1 load.
						mStatusView.showFail(v->request());
					}
				});
	}

	private void loadMore() {
		this.stopRequest();
		Map<String, String> map =new HashMap<>();
		// Asks for the next page without changing mPageIndex, so a failed call retries the same
		// page.
		map.put("current", String.valueOf(mPageIndex+1));
		map.put("size", "20");
		map.put("status","1");

		RetrofitManager.getApi(UserApi.class)
				.getMyWorks(map)
				.subscribeOn(Schedulers.newThread())
				.map(MResponse::getRawData)
				.map(MusicCircleJson::parserSearchWorks)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ObserverAdapter<List<WorkEntity>>(getActivity()){
					@Override
					public void onSubscribe(Disposable d) {
						mDisposable=d;
					}

					@Override
					public void onNext(List<WorkEntity> o) {
						stopRequest();
						if(Helper.SetUtil.isListValid(o)){
							// The page index advances only once rows have actually arrived.
							mPageIndex++;
							mAdapter.addData(o);
							mAdapter.getLoadMoreModule().setEnableLoadMore(true);
							mAdapter.getLoadMoreModule().loadMoreComplete();
						}else {
							mAdapter.getLoadMoreModule().setEnableLoadMore(true);
							// An empty page ends paging, and the footer shows the text given to
							// AdapterLoadMoreView.
							mAdapter.getLoadMoreModule().loadMoreEnd();
						}
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						stopRequest();
						// Hides the status view rather than showing a full failure, because rows
						// already shown stay; loadMoreFail lets the footer retry.
						mStatusView.dis();
						mAdapter.getLoadMoreModule().setEnableLoadMore(true);
						mAdapter.getLoadMoreModule().loadMoreFail();
					}
				});
	}

	/**
	 * Implementing LoadMoreModule is what makes getLoadMoreModule() available to the fragment.
	 */
	private class WorksAdapter extends BaseQuickAdapter<WorkEntity, XBaseViewHolder> implements LoadMoreModule{
		public WorksAdapter() {
			super(R.layout.item_my_work_draft);
		}

		@Override
		protected void convert(XBaseViewHolder helper, WorkEntity item) {
			Glide.with(getActivity()).load(item.getCover()).into((ImageView) helper.getView(R.id.icon));
			helper.setText(R.id.course_name, Helper.StrUtil.getSaleString(item.getTitle()));
			helper.setText(R.id.time,Helper.StrUtil.getSaleString(item.getCreateTime()));
			// This changes the entity itself, so the -1 travels with item into WorkDetailActivity
			// when the row is clicked.
			item.setPlayNum(-1);//没有播放次数

			helper.itemView().setOnClickListener(v -> {
				startActivity(WorkDetailActivity.getIntent(getActivity(),item));
			});
			helper.getView(R.id.releae).setOnClickListener(v -> {
				// The position is read when the click happens, not at bind time, so it follows any
				// rows removed since then.
				releaseWork(item,helper.getAdapterPosition1());
			});
			helper.getView(R.id.edit).setOnClickListener(v->doEdit(item));
			helper.getView(R.id.del).setOnClickListener(v->{
				doDel(item,helper.getAdapterPosition1());
			});
		}
	}

	/**
	 * Same pattern as stopRequest, but for the publish and delete call.
	 */
	private void stopOtherRequest(){
		if(mOtherDisposable!=null&&!mOtherDisposable.isDisposed()){
			mOtherDisposable.dispose();
		}
		mOtherDisposable=null;
	}

	public void doEdit(WorkEntity item){
		startActivity(WorkReleaseActivity.getIntent(getActivity(),item));
	}

	/**
	 * Sets the work's status to "2" by its id, showing a loading dialog until the call ends.
	 */
	public void releaseWork(WorkEntity item, int position){
		LoadingDialog.build(getContext()).show("正在发布", dialog -> {
			this.stopOtherRequest();
		});

		RetrofitManager.getApi(UserApi.class)
				.updateWorkStatus(Helper.StrUtil.getSaleString(item.getId()),"2")
				.subscribeOn(Schedulers.newThread())
				.map(MResponse::getRawData)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ObserverAdapter<String>(getActivity()){
					@Override
					public void onSubscribe(Disposable d) {
						mOtherDisposable=d;
					}

					// On success the row is removed at adapter position minus header count; for
					// example, position 3 with one header removes data index 2. If that leaves the
					// list empty, page 1 is reloaded.
					@Override
					public void onNext(String o) {
						stopOtherRequest();
						LoadingDialog.dis();
						Toast.makeText(getActivity(), "发布成功,等待审核", Toast.LENGTH_SHORT).show();
						//删除草稿
						mAdapter.removeAt(position-mAdapter.getHeaderLayoutCount());

						//发送作品发布事件
						EventBus.getDefault().post(new WorkReleaseEvent());

						if(!Helper.SetUtil.isListValid(mAdapter.getData())){
							request();
						}
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						stopOtherRequest();
						LoadingDialog.dis();
					}
				});

	}

	/**
	 * The dialog cannot be dismissed by touching outside it or by going back, and only the OK
	 * button leads to the delete call.
	 */
	public void doDel(WorkEntity item, int position){
		MsgDialog dialog=new MsgDialog(getActivity());
		dialog.setMsg("确定删除该作品吗?");
		dialog.getMsgView().setGravity(Gravity.CENTER);
		dialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setCancel("取消");
		dialog.setOk("删除");
		dialog.show(new MsgDialog.BtnClickCallBack() {
			@Override
			public void ok() {
				MyWorkDraftListFragment.this.requestDel(item,position);
			}
		});
	}

	/**
	 * Deletes the work by its id, shows a loading dialog during the call, and reloads page 1 on
	 * success.
	 */
	private void requestDel(WorkEntity item,int position){
		LoadingDialog.build(getActivity()).show("正在删除", dialog -> {
			this.stopOtherRequest();
		});

		RetrofitManager.getApi(UserApi.class)
				.delWork(Helper.StrUtil.getSaleString(item.getId()))
				.subscribeOn(Schedulers.newThread())
				.map(MResponse::getRawData)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ObserverAdapter<String>(getActivity()){
					@Override
					public void onSubscribe(Disposable d) {
						mOtherDisposable=d;
					}

					// The row is removed by the same adapter-position-minus-header index as in
					// releaseWork, before the reload replaces the list.
					@Override
					public void onNext(String o) {
						stopOtherRequest();
						LoadingDialog.dis();
						Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
						//删除草稿
						mAdapter.removeAt(position-mAdapter.getHeaderLayoutCount());
						// The list is reloaded from page 1 so later pages line up with the server
						// again; the empty state shows when nothing is left.
						request();
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						stopOtherRequest();
						LoadingDialog.dis();
					}
				});
	}

	/**
	 * Reloads from page 1 on the main thread whenever a WorkReleaseEvent is delivered here,
	 * including the one releaseWork posts.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(WorkReleaseEvent event) {
		request();
	}

	/**
	 * Both calls are cancelled so that their callbacks cannot touch the adapter, views or dialogs
	 * after the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.stopRequest();
		this.stopOtherRequest();
	}
}
