/*
 * Lets the user set how many questions each exam type contributes. The exam types for the current
 * subject are loaded into types, and each one gets a row with a number field. That field's watcher
 * parses the text into the type bean's count as the user types. Save writes every bean's count to
 * the question-type table with one SQL update per type, then goes back. With no types, a dialog
 * offers to open the type settings screen instead.
 */
package com.zl.ksassist.activity.kszn;

import SQLite.Database;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.question.QuestionTypeBean;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.DatabaseUtil;
import com.zl.ksassist.db.QuestionTable;

import java.util.ArrayList;
import java.util.List;

public class KSCountSettingActivity extends SecondaryBaseActivity {

   private LinearLayout lineItems;
   /**
    * Filled by initData before the rows are built; the rows edit these beans and doSave reads
    * them.
    */
   private List<QuestionTypeBean> types = new ArrayList<QuestionTypeBean>();
   private CategoryAdapter adapter;
   /**
    * Dialog confirm action used when there are no types: it opens the type selection screen and
    * closes the dialog.
    */
   private DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         startActivity(new Intent(KSCountSettingActivity.this, KSTypeSettingActivity.class));
         dialog.dismiss();
      }
   };

   public static void actionLaunch(Activity activity) {
      activity.startActivity(new Intent(activity.getBaseContext(), KSCountSettingActivity.class));
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_kscount);
      initTitleBar(getString(R.string.count_set));
      // Must run before the row loop below, which iterates over the loaded types.
      initData();
      findViewById(R.id.btn_save).setOnClickListener(this);

      lineItems = (LinearLayout) findViewById(R.id.line_item);
      if(null != types && types.size() > 0){
         for (int i = 0; i < types.size(); i++) {
            View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_type, null);
            TextView name = (TextView) view.findViewById(R.id.tv_name);
            name.setText(types.get(i).getName());
            final EditText number = (EditText) view.findViewById(R.id.et_number);
            number.setText(String.valueOf(types.get(i).getCount()));
            // The tag links each field to its bean, so the watcher updates the right type.
            number.setTag(types.get(i));
            number.addTextChangedListener(new TextWatcher() {
               public void onTextChanged(CharSequence s, int start, int before, int count) {}

               public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

               public void afterTextChanged(Editable s) {
                  // Empty or non-numeric text (e.g. a cleared field or "abc") falls back to 20,
                  // while any parseable int, including a negative one, is stored as typed.
                  int count = 20;
                  try {
                     count = Integer.parseInt(s.toString());
                  } catch (NumberFormatException e) {
                     e.printStackTrace();
                  }
                  QuestionTypeBean type = (QuestionTypeBean) number.getTag();
                  type.setCount(count);
               }
            });
            lineItems.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      } else {
         // Shown when the current subject has no exam types to configure.
         showAlertDialog(getString(R.string.tip), "所选择章节没有相关考试题型题目，请重新选择章节！", ok);
      }
   }

   private void initData() {
      Subject sbj = MainApplication.getInstance().getCurrentSubject();
      // Assumes a current subject exists; its id selects the stored exam-type setting.
      String strTypes = MainApplication.getInstance().getExamType(sbj.getId());
      QuestionTable.getExamTypes(strTypes, types);
   }

   public void onClick(View v) {
      if (R.id.btn_save == v.getId()) {
         doSave();
         // The counts are saved before leaving, and super.onClick then also receives every click,
         // including save.
         doBack(false);
      }
      super.onClick(v);
   }

   private void doSave() {
      Database db = MainApplication.getDb();
      // Each statement is built by formatting the count and type id, e.g. count 15 and id 3 gives
      // "update <table> set count = 15 where queTypeId = 3".
      String sql = "update " + DatabaseUtil.QueType() + " set count = %d where queTypeId = %d";
      for (int i = 0; i < types.size(); i++) {
         try {
            db.exec(String.format(sql, types.get(i).getCount(), types.get(i).getId()), null);
         } catch (SQLite.Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Binds the same name and count row as onCreate, backed directly by types.
    */
   class CategoryAdapter extends BaseAdapter {

      public int getCount() {
         return types.size();
      }

      public QuestionTypeBean getItem(int position) {
         return types.get(position);
      }

      public long getItemId(int position) {
         return position;
      }

      public View getView(final int position, View convertView, ViewGroup parent) {
         ViewHolder holder = null;
         if (null == convertView) {
            convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_type, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.number = (EditText) convertView.findViewById(R.id.et_number);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }
         holder.name.setText(getItem(position).getName());
         holder.number.setText(String.valueOf(getItem(position).getCount()));
         // The watcher captures position and writes the parsed count into that item through the
         // adapter field.
         holder.number.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
               // Same fallback as in onCreate: text that cannot be parsed stores 20.
               int count = 20;
               try {
                  count = Integer.parseInt(s.toString());
               } catch (NumberFormatException e) {
                  e.printStackTrace();
               }
               adapter.getItem(position).setCount(count);
            }
         });

         return convertView;
      }

      class ViewHolder {
         TextView name;
         EditText number;
      }

   }
}
