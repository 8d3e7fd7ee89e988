/*
 * An exam-mode question screen built on QuestionActivity. onCreate registers a broadcast receiver,
 * and each "com.detailwrapper.result" broadcast stores one answer's correctness in results.
 * initDataImpl loads the exam question types for the current subject, moves the first picture-type
 * entry (id 4 or 29) to the end, and fetches question ids one type at a time. setLastNextShow
 * fetches the next type's ids only when the user reaches the last loaded question. When no types
 * remain, it hides "next" and shows the submit button. Submitting counts comparable and correct
 * questions on a worker thread and opens KSResultActivity with both totals.
 */
package com.zl.ksassist.activity.kszn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.question.Question;
import com.zl.ksassist.activity.question.QuestionActivity;
import com.zl.ksassist.activity.question.QuestionDetail;
import com.zl.ksassist.activity.question.QuestionTypeBean;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.QuestionTable;

import java.util.ArrayList;
import java.util.List;

public class KSActivity extends QuestionActivity {

   protected Button btnKs;
   private ResultReceiver receiver;
   /** 考试抽取的题型，按顺序抽取 */
   protected List<QuestionTypeBean> questionTypes = new ArrayList<QuestionTypeBean>();
   /**
    * Raw exam-type setting for the subject, parsed into questionTypes by
    * QuestionTable.getExamTypes.
    */
   private String types = null;
   /** 当前抓取的题型 */
   protected QuestionTypeBean curType = null;
   /** 抓取到的题号和对应的选择结果(是否正确) */
   protected SparseBooleanArray results = new SparseBooleanArray();
   /**
    * Both counters are reset at the start of each analysis, written on the worker thread, then
    * read on the UI thread once the loop ends.
    */
   private int compareCount = 0;
   private int rightCount = 0;

   public static void actionLaunch(Activity activity, String categoryName) {
      activity.startActivity(new Intent(activity.getBaseContext(), KSActivity.class).putExtra("categoryName", categoryName));
   }

   /**
    * Receives any broadcast whose action is not the result action; this is reachable only for
    * actions added through addKsAction.
    */
   protected void handleOtherAction(Intent intent) {}

   protected void handleAnswer(Intent intent) {
      // A missing queId gives key 0 and a missing ret gives false; a later answer for the same id
      // overwrites the earlier one.
      results.put(intent.getIntExtra("queId", 0), intent.getBooleanExtra("ret", false));
   }

   private void regist() {
      receiver = new ResultReceiver();
      IntentFilter filter = new IntentFilter("com.detailwrapper.result");
      // Lets extra actions be added to the same filter before registration, so one receiver serves
      // them all.
      addKsAction(filter);
      registerReceiver(receiver, filter);
   }

   protected void addKsAction(IntentFilter filter) {}

   private void unregist() {
      // The null check and reset make a second call harmless.
      if (receiver != null) {
         unregisterReceiver(receiver);
      }
      receiver = null;
   }

   protected void onDestroy() {
      super.onDestroy();
      // Pairs with the registration in onCreate so the receiver does not outlive the activity.
      unregist();
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      btnKs = (Button) findViewById(R.id.btn_submit_ks);
      btnKs.setOnClickListener(this);
      // Stays hidden until setLastNextShow finds no further question type.
      btnKs.setVisibility(View.GONE);

      regist();
   }

   // 初始化数据
   public void initDataImpl() {
      // The analysis compares mark with "Record", so under "KsTest" questions are loaded in
      // non-record mode.
      mark = "KsTest";
      // Assumes a current subject is selected; a null subject would throw here.
      Subject subj = MainApplication.getInstance().getCurrentSubject();
      types = MainApplication.getInstance().getExamType(subj.getId());
      QuestionTable.getExamTypes(types, questionTypes);
      if (!questionTypes.isEmpty()) {
         // 把识图题放到最后
         QuestionTypeBean type = null;
         // Only the first type with id 4 or 29 is moved. If there is none, type stays null and
         // null is appended, and the loops below treat that null as the end of the list, e.g.
         // [1,4,2] becomes [1,2,4] and [1,2] becomes [1,2,null].
         for (int i = 0; i < questionTypes.size(); i++) {
            if (questionTypes.get(i).getId() == 4 || questionTypes.get(i).getId() == 29) {
               type = questionTypes.remove(i);
               break;
            }
         }
         questionTypes.add(type);
         curType = questionTypes.get(0);
         getquestionIds();
      } else {
         finish();
      }
   }

   // 获取考试的题号列表
   private void getquestionIds() {
      // Size before fetching, so the loop can tell whether the current type added any ids.
      int count = questionIds.size();
      // Starts from curType's position, which is 0 on the first call from initDataImpl.
      int index = questionTypes.indexOf(curType);
      // Types are fetched in order until one adds at least one id or the types run out (the list's
      // end or the appended null), so types with no questions are skipped.
      do {
         curType = questionTypes.get(index);
         QuestionTable.getExamQuestionIds(MainApplication.getDb(), curType.getId(), curType.getCount(), questionIds);
         index++;
      } while (questionIds.size() == count && (index < questionTypes.size() && questionTypes.get(index) != null));
   }

   // 设置上一题、下一题的显示
   protected void setLastNextShow() {
      if (null != question) {
         // 如果当前是第一题的话，上一题隐藏
         if (curPosition == 0) {
            back.setVisibility(View.INVISIBLE);
         }
         // 如果有识图题
         else if (question.getQuestionType() == 4 || question.getQuestionType() == 29) {
            // 如果前一道题也是识图题，则上一题隐藏
            Question lastQuestion = QuestionTable.getQuestionByQuestionId(MainApplication.getDb(), questionIds.get(curPosition - 1),
                  curPosition, false);
            // The "previous" button is hidden when the previous position resolves to the same
            // question id as the current one.
            if (lastQuestion.getQuestionId() == question.getQuestionId())
               back.setVisibility(View.INVISIBLE);
         }
         // Reset on every call; only the end-of-exam branches below show it again.
         btnKs.setVisibility(View.GONE);
         if (curPosition == questionIds.size() - 1) {
            // 判断题型中是否还有别的题型
            int index = questionTypes.indexOf(curType);
            // curType is the last real type, so there is nothing more to fetch and the exam can be
            // submitted.
            if (index == questionTypes.size() - 1) {
               forward.setVisibility(View.INVISIBLE);
               btnKs.setVisibility(View.VISIBLE);
            } else {
               // 判断后一题型是否存在
               curType = questionTypes.get(index + 1);
               if (curType == null) {
                  forward.setVisibility(View.INVISIBLE);
                  btnKs.setVisibility(View.VISIBLE);
               } else {
                  // Appends the next type's ids to the shared list, so the "next" button reaches
                  // them without a reload.
                  QuestionTable.getExamQuestionIds(MainApplication.getDb(), curType.getId(), curType.getCount(), questionIds);
                  // A type that adds no ids is skipped: the check runs again from it, as getquestionIds does.
                  if (curPosition == questionIds.size() - 1) setLastNextShow();

               }
            }
         }
      }
   }

   protected void record() {}

   public void onClick(View v) {
      // Handles the submit button here and passes every other click to the base screen.
      if (v.getId() == R.id.btn_submit_ks) {
         doKsAnalysis();
      } else {
         super.onClick(v);
      }
   }

   public void doKsAnalysis() {
      showProgress("正在统计考试数据，请稍候……");
      compareCount = 0;
      rightCount = 0;

      new Thread(new Runnable() {
         public void run() {
            // Covers only the ids loaded so far, i.e. the types fetched while the user moved
            // through the exam.
            for (int i = 0; i < questionIds.size(); i++) {
               Question que = QuestionTable.getQuestionByQuestionId(MainApplication.getDb(), questionIds.get(i), i + 1, mark
                     .equals("Record"));
               // Only the first detail of each question is checked, and the lookup assumes every
               // question has at least one.
               QuestionDetail detail = que.getDetails().get(0);
               if (que.isAnswerCompare()) {
                  // 可比较且正确
                  compareCount++;
                  // results is keyed by detail id, and SparseBooleanArray.get returns false for a
                  // missing key, so unanswered questions count as wrong, e.g. 10 comparable with 7
                  // marked true gives 7 of 10.
                  if (results.get(detail.getQuestionDeatilId())) {
                     rightCount++;
                  }
               }
            }
            // The result screen must start on the UI thread, so the counts are handed back through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
               public void run() {
                  dismissProgress();
                  KSResultActivity.actionLaunch(KSActivity.this, rightCount, compareCount);
               }
            });
         }
      }).start();

   }

   class ResultReceiver extends BroadcastReceiver {

      public void onReceive(Context context, Intent intent) {
         if ("com.detailwrapper.result".equals(intent.getAction())) {
            handleAnswer(intent);
         } else {
            handleOtherAction(intent);
         }
      }
   }

}
