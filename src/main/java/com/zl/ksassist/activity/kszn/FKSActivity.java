/*
 * Runs a timed online exam screen on top of a base exam activity. On start it either reuses an
 * exam XML already on disk or downloads it, then reads the question ids and builds one question at
 * a time by rescanning that XML. Answers are kept per exam in SharedPreferences and sent to the
 * server as they are given. The whole cached set is submitted at the end, either by the user or by
 * a one-shot timer. A repeating timer sends a presence heartbeat, resume and stop send screen
 * status, and callback tells the server replies apart by the timestamp each request was created
 * with.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.activity.question.impl.ChooseItem;
import com.zl.ksassist.activity.question.impl.QuestionBlank;
import com.zl.ksassist.activity.question.impl.QuestionCheck;
import com.zl.ksassist.activity.question.impl.QuestionChoose;
import com.zl.ksassist.activity.question.impl.QuestionRadio;
import com.zl.ksassist.activity.question.impl.QuestionText;
import com.zl.ksassist.network.http.HttpRequest;
import com.zl.ksassist.network.http.ResponseCallback;
import com.zl.ksassist.util.FileUtil;
import com.zl.ksassist.util.Loger;
import com.zl.ksassist.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements ResponseCallback so that requests built with this as listener report back to
 * callback; postAnswerTmp passes null instead, so its replies never reach it.
 */
public class FKSActivity extends KSActivity  implements ResponseCallback{

	// salt for the request signature sent to the server
	private static final String KEY = "YOUR_KEY_SALT";

	/**
	 * Creation times of the latest screen-status, heartbeat and submit requests. callback matches
	 * a reply's timestamp against them to route it; 0 means that kind of request has not been sent
	 * yet.
	 */
	private long postStatusTimestamp = 0;
	private long postTaskTimestamp = 0;
	private long postKsTimestamp = 0;
	
	/**
	 * Starts this screen with the exam id, the mode string read back by ab(), and the auto-submit
	 * delay in milliseconds that startTimer reads.
	 */
	public static void actionLaunch(Activity context, String examId,String ab,long dur) {
		context.startActivity(new Intent(context.getBaseContext(), FKSActivity.class).
				putExtra("examId", examId).putExtra("ab", ab).
				putExtra("dur", dur));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		errorCorrection.setVisibility(View.INVISIBLE);
		note.setVisibility(View.INVISIBLE);
		collect.setVisibility(View.INVISIBLE);
		
		// The timers start with the screen so the heartbeat runs for as long as it exists;
		// onDestroy cancels both.
		startTimer();
		
		findViewById(R.id.btn_refresh).setVisibility(View.VISIBLE);
		// Refresh re-renders the current question through updateView, which also resets the detail
		// statuses.
		findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateView();
			}
		});
		
	}
	
	/**
	 * timer repeats the heartbeat. autoPostTimer fires once, is created only when dur is at least
	 * 60000, and is cleared by cancelAutoPost.
	 */
	private Timer timer;
	private Timer autoPostTimer;
	
	private void startTimer(){
		timer = new Timer();
		// The first heartbeat goes out 200 ms after start and then every 10 s, on the Timer's own
		// thread rather than the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				postTimerTask();
			}
		}, 200, 10*1000);
		
		long dur = getIntent().getLongExtra("dur", 0);
		// Durations under one minute, including the default 0 when no extra was passed, get no
		// auto-submit; for example dur 5400000 submits after 90 minutes.
		if(dur >= 60000){
			autoPostTimer = new Timer();
			autoPostTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Submitting touches views and shows progress, so it is posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							doKsAnalysis();
						}
					});
				}
			}, dur);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer != null){
			System.out.println("CANCEL TIMER");
			timer.cancel();
			timer = null;
		}
		cancelAutoPost();
	}
	
	/**
	 * Called from onDestroy and at the start of doKsAnalysis, so a manual submit stops the pending
	 * auto-submit and it cannot fire afterwards.
	 */
	private void cancelAutoPost() {
		try{
			if(autoPostTimer != null){
				autoPostTimer.cancel();
				autoPostTimer = null;
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void updateView() {
		
		// Sets every detail's userStatus to "0" before the base class draws, so each redraw starts
		// from that status rather than the one read from the XML.
		if(question!=null){
			for(int i=0; i<question.getDetails().size(); i++){
				question.getDetails().get(i).setUserStatus("0");
			}
		}
		
		
		super.updateView();
		
		// Applied after the base render so that these two controls stay hidden on this screen.
		note.setVisibility(View.INVISIBLE);
		collect.setVisibility(View.INVISIBLE);
		
	};
	
	@Override
	protected void addKsAction(IntentFilter filter) {
		filter.addAction("com.zkzx.emotion.util.download_image");
		super.addKsAction(filter);
	}
	
	@Override
	protected void handleOtherAction(Intent intent) {
		// The image-download broadcast triggers only a redraw through the shared updater.
		if(intent.getAction().equals("com.zkzx.emotion.util.download_image")){
			handler.post(updater);
		}
	}
	
	@Override
	protected void initData() {
		// If the exam XML for this id is already on disk, it is parsed locally and no download is
		// sent. Otherwise the reply arrives in the generic branch of callback.
		mark = "fexam"; 
		if(FileUtil.exist(fileName())){
			parseQuestionIds();
			updateQuestion();
			handler.postDelayed(updater, 200);
		}else{
			TelephonyManager TelephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
			String szImei = TelephonyMgr.getDeviceId(); 
			
			showProgress("正在下载试卷...");
			String userId = MainApplication.getInstance().getFUserid();
			String url = "http://" + MainApplication.domain()+"/apiApp/examInfo.php";
			// The device id is sent as an empty string when it is unavailable; key is the MD5
			// helper applied to KEY followed by userId.
			String param = "?userId="+userId
					+"&macId="+(TextUtils.isEmpty(szImei) ? "" : szImei)
					+"&exId="+getIntent().getStringExtra("examId")
					+"&key="+StringUtil.getMd5Password(KEY+userId);
			
			// The timestamp of this request is not kept in a field, so its reply falls through to
			// the generic branch of callback.
			HttpRequest request = new HttpRequest(System.currentTimeMillis(),url+param,this);
			getApp().getChannel().request(request);
		}
	}

	@Override
	public void updateQuestion() {
		// A position outside the id list leaves the previous question object in place.
		if(curPosition >= 0&& curPosition < questionIds.size()) {
			question = parseQuestion(questionIds.get(curPosition));
		}
	}
	
	@Override
	protected void onResumeImpl() {
		// Screen state "2" is sent on every resume; onStop may send "1".
		postStatus(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The off state is sent only when the user is not yet on the last question and the app
		// process has really gone to the background, not when another screen of the same app
		// covers this one.
		if(curPosition < questionIds.size() - 1){
			if(isBackground(getBaseContext())){
				postStatus(false);
			}
		}
	}
	
	/**
	 * Finds this package's process among the running ones and returns true only when its
	 * importance is IMPORTANCE_BACKGROUND. If the process is not listed, it returns false.
	 */
	public static boolean isBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					Log.i("后台", appProcess.processName);
					return true;
				} else {
					Log.i("前台", appProcess.processName);
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reports the screen state to examRoomScreen.php as a GET query: on sends screen=2 and off
	 * sends screen=1. Storing the timestamp lets callback recognise the reply and leave any
	 * progress dialog showing.
	 */
	private void postStatus(boolean on){
		
		Log.i(getClass().getName(), "postStatus" + on);
		
		String userId = MainApplication.getInstance().getFUserid();
		String url = "http://" + MainApplication.domain()+"/apiApp/examRoomScreen.php";
		String param = "?examId="+getIntent().getStringExtra("examId")
					+"&userId="+userId
					+"&mobiType="+"1"
					+"&codeId="+MainApplication.getInstance().getImei()
					+"&ip="+ MainApplication.getInstance().getHostIP()
					+"&mobiName=" + Build.MODEL
					+"&screen=" + (on ? "2" : "1");
					
		postStatusTimestamp = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(postStatusTimestamp,url+param,this);
		getApp().getChannel().request(request);
	}
	
	/**
	 * Sends the heartbeat to examRoomIn.php with the same device fields plus the app version. It
	 * runs on the timer thread, and its timestamp keeps its replies from dismissing progress.
	 */
	private void postTimerTask(){
		String userId = MainApplication.getInstance().getFUserid();
		String url = "http://" + MainApplication.domain()+"/apiApp/examRoomIn.php";
		String param = "?examId="+getIntent().getStringExtra("examId")
					+"&userId="+userId
					+"&mobiType="+"1"
					+"&codeId="+MainApplication.getInstance().getImei()
					+"&ip="+ MainApplication.getInstance().getHostIP()
					+"&mobiName=" + Build.MODEL
					+"&ver=" + MainApplication.versionName();
		
		postTaskTimestamp = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(postTaskTimestamp,url+param,this);
		getApp().getChannel().request(request);
	}
	
	/**
	 * Uses one preferences file per exam; for example exam id 37 uses "exam_37". The keys are
	 * question ids as strings and the values are answers.
	 */
	private SharedPreferences sp(){
		return getSharedPreferences("exam_" + getIntent().getStringExtra("examId"), Context.MODE_PRIVATE);
	}
	
	/**
	 * Holds the last answer reported for a question until tempHandleAnswer persists it.
	 */
	private String tempAnswer;
	private int tempQueId;
	
	@Override
	protected void handleAnswer(Intent intent) {
		tempQueId = intent.getIntExtra("queId", 0);
		tempAnswer = intent.getStringExtra("ans");
		
		// The "fn" extra marks an answer that arrives while moving on, so it is saved at once.
		boolean fromNext = intent.getBooleanExtra("fn", false);
		if(fromNext){
			tempHandleAnswer();
		}
		
		// For types 4, 6, 20, 22 and 29 before the last question, answering advances the question,
		// and doNext saves the pending answer first.
		if(!fromNext && question != null && curPosition < questionIds.size()-1){
			if(question.getQuestionType() == 4 || question.getQuestionType() == 6 
					|| question.getQuestionType() == 20 || question.getQuestionType() == 22
					|| question.getQuestionType() == 29){ //多选题回答后自动跳到下一题
				doNext();
			}
		}
		else if(curPosition == questionIds.size()-1){ //最后一题，客户端先记一下吧，需要的时候交卷即可
			tempHandleAnswer();
		}
	}

	@Override
	protected void doNext() {
		tempHandleAnswer();
		super.doNext();
	}
	
	private void tempHandleAnswer() {
		// An id of 0 (the default when the extra is missing) or an empty answer is skipped. The
		// local write uses commit, so it finishes before the server copy is posted.
		if(tempQueId != 0 && !TextUtils.isEmpty(tempAnswer)){
			sp().edit().putString(String.valueOf(tempQueId), tempAnswer).commit();
			postAnswerTmp(tempQueId, tempAnswer);
		}
	}
	
	/**
	 * Posts form fields instead of a query string. The key here signs KEY followed by userId and
	 * examId, unlike the download and submit keys.
	 */
	private void postAnswerTmp(int tempQueId,String tempAnswer){
		String userId = MainApplication.getInstance().getFUserid();
		String url = "http://" + MainApplication.domain()+"/apiApp/cacheAnswer.php";
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		String extId = getIntent().getStringExtra("examId");
		params.add(new BasicNameValuePair("exId", extId));
		params.add(new BasicNameValuePair("key", StringUtil.getMd5Password(KEY+userId+extId)));
		params.add(new BasicNameValuePair("queId", String.valueOf(tempQueId)));
		params.add(new BasicNameValuePair("answer", tempAnswer));
		
		HttpRequest request = new HttpRequest(System.currentTimeMillis(),url,false,params,null);
		getApp().getChannel().request(request);
	}
	
	protected void setQuestionType(){
		tvTitle.setText(question.getQuestionTypeName());
	}
	
	@Override
	protected void setLastNextShow() {
		// Mode "C" hides back on the first question and between repeated ids, and shows submit in
		// place of forward on the last position.
		if("C".equals(ab())){
			if(question == null) return;
			
			if(curPosition == 0){
				back.setVisibility(View.INVISIBLE);
			}
			else if(question.getQuestionType() == 4 || question.getQuestionType() == 29){
				Question lastQuestion = parseQuestion(questionIds.get(curPosition - 1));
				if(lastQuestion.getQuestionId() == question.getQuestionId()){
					back.setVisibility(View.INVISIBLE);
				}
			}
			
			btnKs.setVisibility(View.GONE);
			if(curPosition == questionIds.size()-1) {
				forward.setVisibility(View.INVISIBLE);
				btnKs.setVisibility(View.VISIBLE);
			}
		}
		else{
			// In any other mode back starts hidden, and only mode "A" shows it after the first
			// question.
			setQuestionType();
			back.setVisibility(View.INVISIBLE);
			if(curPosition == questionIds.size() - 1) {
				forward.setVisibility(View.INVISIBLE);
				btnKs.setVisibility(View.VISIBLE);
			}
			else{
				forward.setVisibility(View.VISIBLE);
				btnKs.setVisibility(View.GONE);
			}
			
			if(curPosition > 0 && "A".equals(ab())){ //测验模式不能回退
				back.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private String ab(){
		return getIntent().getStringExtra("ab");
	}
	
	@Override
	public void doKsAnalysis() {
		cancelAutoPost();
		
		JSONArray arr = new JSONArray();
		// Walks the ids in exam order and includes only those with a cached answer. For example,
		// ids [11,12,13] with answers for 11 and 13 give
		// [{"queid":"11","useranswer":"A"},{"queid":"13","useranswer":"B"}].
		for(int i=0; i<questionIds.size(); i++){
			String queId = String.valueOf(questionIds.get(i));
			String answer = sp().getString(queId, "");
			if(!TextUtils.isEmpty(answer)){
				JSONObject obj = new JSONObject();
				try {
					obj.put("queid", queId);
					obj.put("useranswer", answer);
				} catch (JSONException e) {
					e.printStackTrace();
					obj = null;
				}
				
				if(obj!=null)
					arr.put(obj);
			}
		}
		
		showProgress("正在交卷...");
		
		String userId = MainApplication.getInstance().getFUserid();
		String url = "http://" + MainApplication.domain()+"/apiApp/doExam.php";
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("exId", getIntent().getStringExtra("examId")));
		// The submit key is the MD5 of KEY followed by userId, the same as the download key.
		params.add(new BasicNameValuePair("key", StringUtil.getMd5Password(KEY+userId)));
		params.add(new BasicNameValuePair("examData", arr.toString()));
		
		// Storing the timestamp lets callback send the reply to handlePostKsResponse.
		postKsTimestamp = System.currentTimeMillis();
		HttpRequest request = new HttpRequest(postKsTimestamp,url,false,params,this);
		getApp().getChannel().request(request);
	}
	
	private void handlePostStatusResponse(long timestamp, byte[] response,int netStatus){
		// Heartbeat and status replies are only logged.
		if(netStatus == 200 && response != null && response.length != 0){
			System.out.println("post status:"+new String(response));
		}
	}
	
	private void handlePostTaskResponse(long timestamp, byte[] response,int netStatus){
		if(netStatus == 200 && response != null && response.length != 0){
			System.out.println("post task:"+new String(response));
		}
	}
	
	/**
	 * Status 0 shows the score taken from "data", and any other status shows the server's msg. A
	 * body that is not JSON or lacks these fields lands in the catch block, and a non-200 or empty
	 * reply gets the network toast.
	 */
	private void handlePostKsResponse(long timestamp, byte[] response,int netStatus){
		if(netStatus == 200 && response != null && response.length != 0){
			try {
				JSONObject json = new JSONObject(new String(response));
				
				int status = json.getInt("status");
				if(status == 0){ //成功
					showAlertDialog("考试结果", "你的得分为："+json.getInt("data"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When the score dialog is confirmed, the cached answers are archived
							// as JSON to a file named from the exam XML name, the timestamp and
							// "ans". The preferences are then cleared, and renameFile is given the
							// XML name with the same timestamp appended, so initData no longer
							// finds the old name.
							Map<String,?> keys = sp().getAll();
							long timestamp = System.currentTimeMillis();  
							storeFile(new Gson().toJson(keys, Map.class), fileName() + timestamp + "ans");
							sp().edit().clear().apply();
							
							FileUtil.renameFile(fileName(), fileName() + timestamp);
							FKSActivity.this.finish();
						}
					});
				}
				else{
					Toast.makeText(getBaseContext(), json.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "交卷失败！！！", Toast.LENGTH_LONG).show();
			}
		}
		else{
			Toast.makeText(getBaseContext(), "交卷失败，请检查网络!", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Returns an exam's cached answers as a JSON object without opening the screen, for example
	 * {"101":"AB"}; empty preferences give "{}".
	 */
	public static String answers(Context context,String examId){
		SharedPreferences sp = context.getSharedPreferences("exam_" + examId, Context.MODE_PRIVATE);
		Map<String,?> keys = sp.getAll();
		String ansStr = new Gson().toJson(keys, Map.class);
		return ansStr;
	}
	
	@Override
	public void callback(long timestamp, byte[] response,int netStatus) {
		
		// Heartbeat and status answers leave the progress of a pending download or submit up.
		if(timestamp != postStatusTimestamp && timestamp != postTaskTimestamp) dismissProgress();
		
		if(timestamp == postKsTimestamp){ //交卷
			handlePostKsResponse(timestamp, response, netStatus);
			return;
		}
		
		if(timestamp == postStatusTimestamp){
			handlePostStatusResponse(timestamp, response, netStatus);
			return;
		}
		
		if(timestamp == postTaskTimestamp){
			handlePostTaskResponse(timestamp, response, netStatus);
			return;
		}
		
		// Any other reply belongs to the exam download, and a non-200 or empty download reply is
		// dropped without a message.
		if(netStatus == 200 && response !=null && response.length != 0){
			String rsp = new String(response);
			System.out.println(rsp);
			
			// A body containing "<root>" is taken as the exam XML. The ids are cleared first
			// because parseQuestionIds appends to the list, and the file is written before parsing
			// because both parsers read from disk.
			if(rsp.contains("<root>")){
				questionIds.clear();
				storeFile(rsp,fileName());
				parseQuestionIds();
				updateQuestion();
				handler.post(updater);
			}else{
				// Any other body is read as JSON and its msg is shown.
				try {
					JSONObject json = new JSONObject(rsp);
					Toast.makeText(getBaseContext(), json.getString("msg"), Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getBaseContext(), "下载试卷失败！", Toast.LENGTH_LONG).show();
				}	
			}
		}	
	}
	
	/**
	 * 分析试卷中试题的id
	 */
	protected void parseQuestionIds() {
		
		// -1 marks that no cached answer has been seen yet; it is replaced after the scan.
		curPosition = -1;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			FileInputStream fis = new FileInputStream(FileUtil.getFileByName(fileName()));
			parser.setInput(fis, "UTF-8");
			int event = parser.getEventType();
			
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					if("queId".equals(parser.getName())){
						String queId = parser.nextText();
						questionIds.add(Integer.valueOf(queId));
						String ansCache =sp().getString(queId, "");
						if(!TextUtils.isEmpty(ansCache)){
							// Each id with a cached answer moves the position, so it ends on the
							// last answered id in file order.
							curPosition = questionIds.size()- 1; //自动定位到上次答的那一题
						}
					}
					else if("userAnswer".equals(parser.getName())){
						String answer = parser.nextText();
						if(TextUtils.isEmpty(answer)){
						}
					}
					break;
					
				}
				
				event = parser.next();	
			}
			
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Resumes at the question after the last answered one. For example, with 5 ids and the
		// last cached answer at index 2, the position becomes 3; an answer at index 4 keeps 4; no
		// answers give 0. A parse error keeps the ids read so far.
		if(curPosition == -1){
			curPosition = 0;
		}
		else if(curPosition < questionIds.size()-1){
			curPosition++;
		}
	}
		
	private String fileName(){
		return "exam" + getIntent().getStringExtra("examId") + ".xml";
	}
	
	/**
	 * Rescans the whole exam XML from disk for one id. It carries forward the most recent
	 * category, type, shared stem and type name seen before the matching queId, so those tags must
	 * come first in the file. It returns null if the id is not found or parsing fails before it.
	 */
	private Question parseQuestion(int questionId) {	
		Question que = null;
		String tigan = null;
		int categoryId = 0;
		int queTypeId = 0;
		String queTypeName = "";
		
		FileInputStream fis = null;
		try {
			XmlPullParser parser = XmlPullParserFactory
					.newInstance().newPullParser();
			fis = new FileInputStream(FileUtil.getFileByName(fileName()));
			parser.setInput(fis, "UTF-8");
			
			QuestionDetail detail = null;
			ChooseItem choose = null;
			
			boolean isEnd = false;
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch (event) {
					case XmlPullParser.START_TAG:
						if("QuestionList".equals(parser.getName())){
							// The first attribute of QuestionList is taken as the category; a
							// non-numeric value throws and is caught below, so whatever was built
							// is returned.
							categoryId = Integer.parseInt(parser.getAttributeValue(0));
							
						}else if("queTypeId".equals(parser.getName())){
							queTypeId = Integer.parseInt(parser.nextText());
						}
						else if("PublicQuestion".equals(parser.getName())){
							tigan = parser.getAttributeValue(null, "PublicQueText");
						}
						else if("queTypeName".equals(parser.getName())){
							queTypeName = parser.nextText();
						}
						else if("queId".equals(parser.getName())){
							int queId = Integer.valueOf(parser.nextText());
							if(queId == questionId){
								que = new Question();
								que.setQuestionId(queId);
								que.setCategoryId(categoryId);
								que.setQuestionType(queTypeId);
								que.setQuestionDesc(tigan);
								que.setQuestionTypeName(queTypeName);
								que.setQuestionNo(curPosition+1); //题号
								
								// An unknown type code yields no detail, so the later tags for
								// this question are skipped and it ends up with no details.
								detail = getDeatailByType(que);
								if(detail != null){
									que.getDetails().add(detail);
									detail.setQuestionNo(1);
									detail.setQuestionDeatilId(queId);
									detail.setQuestion(que);
								}
							}
						}
						else if("queText".equals(parser.getName())){
							if(detail != null){
								detail.setQuestionDetailDesc(parser.nextText());
							}
						}
						else if("userStatus".equals(parser.getName())){
							if(detail != null){
								detail.setUserStatus(parser.nextText());
							}
						}
						else if("userAnswer".equals(parser.getName())){
							if(detail != null){
								detail.setUserAnswer(parser.nextText());
							}
						}
						else if("RightAnswer".equals(parser.getName())){ //正确答案
							if(detail != null){
								detail.setQuestionAnswer(parser.nextText());
							}
						}
						else if("prompt".equals(parser.getName())){ //解析
							if(detail != null){
								detail.setQuestionDetailPrompt(parser.nextText());
							}
						}
						else if("option".equals(parser.getName())){ //多选题的子项
							// Each option tag starts a new ChooseItem on the detail, which is cast
							// to QuestionChoose here.
							if(detail != null){
								choose = new ChooseItem();
								((QuestionChoose)detail).getChooses().add(choose);
							}	
						}
						else if("optionName".equals(parser.getName())){
							if(choose != null){
								choose.setKey(parser.nextText());
								String ans = detail.getUserAnswer();
								// The cached answer in the preferences overrides the one in the
								// XML. An option is selected when the answer string contains its
								// key, so answer "AC" selects A and C.
								String cacheAns = sp().getString(detail.getQuestionDeatilId()+"", "");
								if(!TextUtils.isEmpty(cacheAns)){
									ans = cacheAns;
								}
								if(!TextUtils.isEmpty(ans)){
									if(ans.contains(choose.getKey())){
										choose.setSelected(true);
									}
								}
							}	
						}
						else if("optionValue".equals(parser.getName())){
							if(choose != null){
								choose.setValue(parser.nextText());
							}	
						}
						
						break;
						
					case XmlPullParser.END_TAG:
						// Parsing stops at the first closing Question tag after a match, so later
						// questions cannot overwrite the fields.
						if("Question".equals(parser.getName()) && que != null){
							isEnd = true;
						}
						
						break;
				}
				
				if(isEnd){
					break;
				}
				else{
					event = parser.next();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return que;
	}
	
	/**
	 * Maps the numeric type codes to radio, check, blank or text details and returns null for any
	 * other code.
	 */
	private QuestionDetail getDeatailByType(Question question){
		QuestionDetail detail = null;
		
			switch(question.getQuestionType()){
				case 1:
				case 2:
				case 3:
				case 7:
				case 11:
				case 19:
				case 21:
					detail = new QuestionRadio(question);
					break;
				case 4:
				case 6:
				case 20:
				case 22:
				case 29:
					detail = new QuestionCheck(question);
					break;
				case 10:
				case 12:
				case 14:
				case 27:
					detail = new QuestionBlank(question);
					break;
				case 15:
					detail = new QuestionText(question);
					break;
				case 16:
					detail = new QuestionText(question);
					break;
				case 23:
				case 24:
				case 25:
				case 26:
				case 28:
					detail = new QuestionText(question);
					break;
				default:
					break;
			}
		
		return detail;
	}
	
	/**
	 * Writes the string's bytes to the file created by FileUtil.newFileByName. Errors are logged,
	 * not thrown, so the caller goes on and may then parse a missing or partial file.
	 */
	private void storeFile(String ret,String fileName) {

		byte[] datas = ret.getBytes();
		FileOutputStream fos = null;

		try {
			File file = FileUtil.newFileByName(fileName);
			fos = new FileOutputStream(file);
			fos.write(datas,0, datas.length);
		} catch (Exception e) {
			Loger.print(e.getMessage(), Loger.Level.ERROR, getClass().getName());
		}finally{
			if(fos != null){
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					Loger.print(e.getMessage(), Loger.Level.ERROR, getClass().getName());
				}
			}
		}

	}

}
