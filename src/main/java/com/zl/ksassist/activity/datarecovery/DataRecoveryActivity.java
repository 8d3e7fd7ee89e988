/*
 * Repairs the current subject's local question database after a newer version has been downloaded
 * to new/MedicalDB.db. The steps are: copy MedicalDB.db to MedicalDBCopy.db; bring the copy's
 * schema up to the new database's; replace table contents with the new rows, carrying the user's
 * answer fields in tQue over by ID; then copy the result back over MedicalDB.db. onCreate and
 * onClick require a selected subject, a sign_new_db.txt marker and the downloaded file before
 * starting dataRecovery on a background thread. That thread reports through the shared fields
 * text, text1, progress and msg.what, which the handler reads on the main thread. Helpers return 0
 * on success and -1 on failure.
 */
package com.zl.ksassist.activity.datarecovery;

import SQLite.Database;
import SQLite.TableResult;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;
import com.zl.ksassist.activity.download.DownloadActivity;
import com.zl.ksassist.activity.download.DownloadLogic;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.db.TableType;
import com.zl.ksassist.db.TypeData;
import com.zl.ksassist.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  1. 检查新版数据库是否已下载
 2. 备份当前数据库
 3. 在备份数据库中新建新版存在而旧版不存在的表
 4. 在备份数据库中对已存在的表添加新版新增的字段
 5. 修复tQue表数据
 （1） 读取新版数据库中tQue的表结构及数据
 （2） 读取备份数据库中tQue的表结构及数据
 （3） 删除备份数据库tQue中的所有信息
 （4） 循环新版数据库tQue中的所有数据
 （5）以ID为键查找旧版tQue中的数据，若找到，将做题状态及答案、用户笔记、收藏替换到新版数据中。
 （6）将（4）中的数据逐一插到tQue表中，完成修复数据。
 6. 其余表（tQueLog、ConfigTable除外）用新版数据库中的数据替换，最后替换sqlite_sequence。
 7. 将备份数据库拷贝回原路径，覆盖。
 *
 */
public class DataRecoveryActivity extends SecondaryBaseActivity implements View.OnClickListener {

    /**
     * Shows the current step's percentage, 0 to 100, taken from the progress field.
     */
    private ProgressBar bar;
    /**
     * Only its what field is used, as a status code shared by the worker thread and the handler;
     * the Message object itself is never sent, only sendEmptyMessage(msg.what).
     */
    private Message msg = new Message();
    /**
     * Percentage written by the worker thread and read by the handler; each copy, insert or schema
     * step resets it and counts it up again.
     */
    private int progress = 0;
    /**
     * Main status line; when it equals 修复完成 the handler turns the button into the finish button.
     */
    private String text = "";
    /**
     * Per-row detail shown under text, for example "的第3/10条数据" while the third of ten rows is
     * inserted.
     */
    private String text1 = "";
    private TextView textView;
    private TextView textView1;
    private Button btn;
    /**
     * Read once when the activity object is built; every entry point checks it for null before
     * using its key as the directory of the database files.
     */
    private Subject curSubject = MainApplication.getInstance().getCurrentSubject();

    /**
     * Created on the thread that builds the activity, so handleMessage runs on the main thread and
     * may touch views. Codes: 0 refreshes from the shared fields, 1 repair failed, 2 backup or
     * copy-back failed, 3 new database missing, 4 no subject, 5 local database missing, 6 tQue
     * repair failed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Code 0 carries no data; the views show whatever the shared fields hold when the
            // message is handled, which may be later values than at send time.
            if(msg.what==0){
                textView.setText(text);
                textView1.setText(text1);
                bar.setProgress(progress);
                // The button's text becomes 修复完成, and onClick compares against that same text to
                // save the subject and close the screen, so the two strings must stay equal.
                if ("修复完成".equals(text)){
                    btn.setEnabled(true);
                    btn.setText(text);
                }
            }else if (msg.what == 1){
                textView.setText("修复失败");
                textView1.setText("");
                bar.setProgress(progress);
            }else if (msg.what == 2){
                textView.setText("备份失败");
                textView1.setText("");
            }else if (msg.what == 3){
                Toast.makeText(MainApplication.getContext(),"请确定已下载最新库！",Toast.LENGTH_LONG).show();
            }else if (msg.what == 4){
                Toast.makeText(getBaseContext(),"请选择科目！",Toast.LENGTH_LONG).show();
            }else if (msg.what == 5){
                Toast.makeText(MainApplication.getContext(),"请确定科目是否下载！",Toast.LENGTH_LONG).show();
            }else if (msg.what == 6){
                Toast.makeText(getBaseContext(),"修复失败！",Toast.LENGTH_LONG).show();
                textView.setText("修复失败");
                textView1.setText("");
                bar.setProgress(progress);
            }
            // Any other code ends the repair, so the button is freed for another try.
            if (msg.what != 0) {
                btn.setEnabled(true);
                btn.setText(R.string.start_recovery);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_recovery);
        initTitleBar(getString(R.string.data_recovery));
        bar = (ProgressBar)findViewById(R.id.progressbar_updown);
        textView = (TextView)findViewById(R.id.progress_tx);
        textView1 = (TextView)findViewById(R.id.progress_tx1);
        btn = (Button)findViewById(R.id.data_recovery_btn);
        btn.setOnClickListener(this);

        // Asked on every opening. Yes starts a download only when the subject carries the
        // sign_new_db.txt marker. No deletes any earlier download of new/MedicalDB.db, so a later
        // repair press will ask for a fresh download first.
        showAlertDialog(getString(R.string.tip), "数据修复必须下载最新题库，是否下载最新题库！", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (curSubject == null) {
                    Toast.makeText(getBaseContext(), "请选择科目！", Toast.LENGTH_LONG).show();
                } else {
                    // The marker file under the subject's directory decides whether repair applies
                    // at all; without it the user is told the old database needs no update.
                    File file = FileUtil.getFileByName(curSubject.getKey() + "/sign_new_db.txt");
                    if (file.exists()) {
                        downNewDb();
                    } else {
                        Toast.makeText(getBaseContext(), "旧版数据库无需更新修复！", Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (curSubject == null) {
                    Toast.makeText(getBaseContext(), "请选择科目！", Toast.LENGTH_LONG).show();
                } else {
                    // getFileByName is checked for null before exists() is called, and the same
                    // path is resolved again for the delete.
                    if (FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db") != null && FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db").exists()) {
                        FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db").delete();
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            this.doBack(true);
            return;
        } else if (v.getId() == R.id.data_recovery_btn) {
            // A press after a successful repair saves the subject read from MainApplication and
            // closes the activity instead of repairing again.
            if ("修复完成".equals(btn.getText())) {
                MainApplication.getInstance().saveCurrentSubject(MainApplication.getInstance().getCurrentSubject());
                doFinish();
                return;
            }else {
                if (curSubject == null) {
                    Toast.makeText(getBaseContext(), "请选择科目！", Toast.LENGTH_LONG).show();
                    return;
                }
                File file = FileUtil.getFileByName(curSubject.getKey()+"/sign_new_db.txt");
                if (!file.exists()){
                    Toast.makeText(getBaseContext(), "旧版数据库无需更新修复！", Toast.LENGTH_LONG).show();
                    return;
                }else {
                    // The thread is built here but started only when the new database file exists.
                    // run sets code 0, runs the repair, then sends whatever code the repair left
                    // in msg.what. Paths that set 1, 3 or 6 and return without sending are
                    // therefore still reported; for example, a tQue failure leaves 6, which shows
                    // the 修复失败 toast and frees the button.
                    final Thread thread = new Thread(){
                        @Override
                        public void run() {
                            msg.what = 0;
                            dataRecovery();
                            handler.sendEmptyMessage(msg.what);
                        }
                    };

                    // Without the downloaded new database the user is offered the download instead
                    // of a repair.
                    if (FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db") == null || !FileUtil.getFileByName(curSubject.getKey() + "/new/MedicalDB.db").exists()) {
                        showAlertDialog(getString(R.string.tip), "数据修复必须下载最新题库，是否确定下载最新题库！", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downNewDb();
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Disabling the button keeps a second repair thread from starting; the
                        // handler enables it again on any non-zero code or on 修复完成.
                        btn.setText("正在修复……");
                        btn.setEnabled(false);
                        thread.start();
                    }
                }
            }
        }
        super.onClick(v);
    }

    /**
     * Runs on the worker thread. Each step sets msg.what and the shared text fields, and early
     * exits leave their code for the thread's final send. On success, MedicalDB.db holds the
     * repaired copy and both the download and the backup are deleted.
     */
    private void dataRecovery(){
        if (curSubject == null){
            msg.what = 4;
            handler.sendEmptyMessage(msg.what);
        }else {
            File file = FileUtil.getFileByName(curSubject.getKey()+"/MedicalDB.db");
            if (!file.exists()){
                msg.what = 5;
                handler.sendEmptyMessage(msg.what);
            }else {
                // A null result leaves code 3, which is sent by the thread after this method
                // returns.
                Database db0 = MainApplication.getInstance().getDatabaseByName("/new/MedicalDB.db");
                if (db0 == null){
                    msg.what = 3;  //新数据库为空请下载最新库
                }else{
                    // A backup left by an earlier run is removed before the new copy is made.
                    if (FileUtil.newFileByName(curSubject.getKey()+"/MedicalDBCopy.db").exists()){
                        FileUtil.getFileByName(curSubject.getKey()+"/MedicalDBCopy.db").delete();
                    }
                    text = "正在备份数据库";
                    text1 = "";
                    // Sends the current code, 0, so the screen shows the backup step before the
                    // copy starts.
                    handler.sendEmptyMessage(msg.what);
                    // copyFile updates progress during the copy, so the bar tracks the backup.
                    int iRet = copyFile(curSubject.getKey()+"/MedicalDB.db",curSubject.getKey()+"/MedicalDBCopy.db");
                    if (-1 == iRet){
                        msg.what = 2;
                        handler.sendEmptyMessage(msg.what);
                    }else{
                        text = "数据备份完成";
                        handler.sendEmptyMessage(msg.what);
                        Database db1 = MainApplication.getInstance().getDatabaseByName("/MedicalDBCopy.db");
                        // Only a copy whose sqlite_master lists a sysConfig table goes on to
                        // repair; otherwise the method ends with code 0.
                        boolean blnRet = tabbleIsExist("sysConfig",db1);
                        if(blnRet){
                            progress = 0;
                            text = "开始数据修复";
                            handler.sendEmptyMessage(msg.what);
                            // Schema comes first: tables missing from the backup are created and
                            // new columns added, so the later inserts of new-version rows find
                            // every column they name.
                            iRet = compareOldDBAndNewDB(db1,db0);
                            if (-1 == iRet){
                                msg.what = 1;
                            }else{

                                //读取备份数据库的表信息列表
                                List<TableType> tlst = new ArrayList<TableType>();  //存放表信息列表
                                // Read after the schema change, so tables created in the previous
                                // step are also in the list.
                                iRet = getTableNameAndTypeInfo(db1,tlst);
                                if (-1==iRet){
                                    msg.what = 1;
                                    handler.sendEmptyMessage(msg.what);
                                }else {
                                    //重置自增量
                                    String sql = "update sqlite_sequence set seq = 0 ";
                                    // Resets every counter in the backup's sqlite_sequence; that
                                    // table's rows are replaced from the new database after all
                                    // other tables are refilled.
                                    try{
                                        db1.exec(sql,null);
                                    }catch (SQLite.Exception e){
                                        e.printStackTrace();
                                        msg.what = 1;
                                        handler.sendEmptyMessage(msg.what);
                                        return;
                                    }

                                    //已处理表的序号，跳过的表不计
                                    int tableNum = 1;
                                    //对表信息列表中的表逐一进行数据结构更新及数据更新
                                    for (int i=0;i<=tlst.size()-1;i++){
                                        // The label uses the count before it is increased, so the
                                        // first handled table shows 修复表1; skipped tables set the
                                        // label but don't advance the count.
                                        text = "修复表"+tableNum;
                                        text1 = "";
                                        progress = 0;
                                        //对名为tQue的表进行名为userStatus、userAnswer、userTime、userNote、userFav的的五个字段数据更新
                                        if ("tQue".equalsIgnoreCase(tlst.get(i).getTableName())){
                                            tableNum++;
                                            iRet = updateTQueData(db1,db0);
                                            if (-1==iRet){
                                                msg.what = 6;
                                                return;
                                            }else{
                                                msg.what = 0;
                                            }

                                            //跳过表名为tQueLog及ConfigTable的表
                                        }else if("tQueLog".equalsIgnoreCase(tlst.get(i).getTableName()) || "ConfigTable".equalsIgnoreCase(tlst.get(i).getTableName())){
                                            continue;

                                            //跳过表名为sqlite_sequence的表
                                        }else if("sqlite_sequence".equalsIgnoreCase(tlst.get(i).getTableName())){
                                            continue;
                                        }else {
                                            tableNum++;
                                            //取得每张表的字段信息
                                            List<TypeData> tp = new ArrayList<>();

                                            //取得一张表的所有字段信息
                                            iRet=getAllTypeByTable(db0,tlst.get(i).getTableName(),tp);

                                            //取得一张表的所有数据
                                            if (iRet==0){
                                                iRet=getOneTableValue(db0,tlst.get(i).getTableName(),tp);
                                            }

                                            //删除一张表的所有数据
                                            if (iRet==0){
                                                // The backup table is cleared only after both reads
                                                // from the new database have succeeded, so a failed
                                                // read leaves its rows in place.
                                                iRet=deleteTableData(db1,tlst.get(i).getTableName());
                                            }

                                            //保存一张表的所有数据
                                            if (iRet==0){
                                                // Rows are inserted only when the new table has at
                                                // least one; an empty new table leaves the backup's
                                                // table empty after the delete.
                                                if (tp.size()>0 && tp.get(0).getTypeValue()!=null && tp.get(0).getTypeValue().size()>0){
                                                    iRet = insertInfoOneTable(db1,tlst.get(i).getTableName(),tp);
                                                }
                                            }

                                            // Code 1 is left for the thread to send; returning
                                            // here skips the copy-back, so MedicalDB.db is still
                                            // the original.
                                            if (iRet==-1){
                                                msg.what = 1;
                                                return;
                                            }else{
                                                msg.what = 0;
                                            }
                                        }
                                    }

                                    //插入sqlite_sequence数据
                                    progress = 0;
                                    text = "修复表"+(tableNum+1);
                                    text1 = "";

                                    //取得sqlite_sequence的表结构
                                    List<TypeData> tp = new ArrayList<>();
                                    // The same read, delete and insert sequence is applied to
                                    // sqlite_sequence, so the counters match the rows just copied
                                    // from the new database.
                                    iRet=getAllTypeByTable(db0,"sqlite_sequence",tp);

                                    //取得sqlite_sequence表中的所有数据
                                    if (iRet==0){
                                        iRet=getOneTableValue(db0,"sqlite_sequence",tp);
                                    }

                                    //删除sqlite_sequence表中的所有数据
                                    if (iRet==0){
                                        iRet=deleteTableData(db1,"sqlite_sequence");
                                    }
                                    //保存sqlite_sequence表中的所有数据
                                    if (iRet==0){
                                        if (tp.size()>0 && tp.get(0).getTypeValue()!=null && tp.get(0).getTypeValue().size()>0){
                                            iRet = insertInfoOneTable(db1,"sqlite_sequence",tp);
                                        }
                                    }

                                    try{
                                        // Both handles are closed before any file is deleted or
                                        // copied; a failure to close is only logged.
                                        db1.close();
                                        db0.close();
                                    }catch (SQLite.Exception e){
                                        e.printStackTrace();
                                    }


                                    // At this point iRet reflects only the sqlite_sequence step;
                                    // table failures already returned inside the loop.
                                    if (iRet == -1){
                                        msg.what = 1;
                                    }else {
                                        //删除本地数据库MedicalDB.db
                                        if (FileUtil.getFileByName(curSubject.getKey()+"/MedicalDB.db").exists()){
                                            // The original is deleted before the copy-back. If the
                                            // copy then fails, code 2 is sent and MedicalDBCopy.db
                                            // still holds the repaired data, because the backup is
                                            // deleted only on success.
                                            FileUtil.getFileByName(curSubject.getKey()+"/MedicalDB.db").delete();
                                        }

                                        //恢复数据库
                                        text = "数据库恢复";
                                        text1 = "";
                                        iRet = copyFile(curSubject.getKey()+"/MedicalDBCopy.db",curSubject.getKey()+"/MedicalDB.db");
                                        if (-1==iRet){
                                            msg.what = 2;
                                            handler.sendEmptyMessage(msg.what);
                                        }else{
                                            msg.what = 0;
                                            // The thread's final send of code 0 shows this text,
                                            // enables the button and relabels it as the finish
                                            // button.
                                            text = "修复完成";
                                            text1 = "";

                                            //删除下载下来的新版数据库
                                            if (FileUtil.getFileByName(curSubject.getKey()+"/new/MedicalDB.db").exists()){
                                                FileUtil.getFileByName(curSubject.getKey()+"/new/MedicalDB.db").delete();
                                            }

                                            //将备份的数据库删除
                                            if (FileUtil.getFileByName(curSubject.getKey() + "/MedicalDBCopy.db").exists()){
                                                FileUtil.getFileByName(curSubject.getKey() + "/MedicalDBCopy.db").delete();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }


    private void downNewDb(){
        // No active network shows a toast; a network whose type name isn't WIFI, compared
        // case-insensitively, asks for confirmation first because the file is large.
        ConnectivityManager mgrConn = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkOk = mgrConn.getActiveNetworkInfo() != null && mgrConn.getActiveNetworkInfo().isAvailable();

        if (isNetworkOk) {
            if (!mgrConn.getActiveNetworkInfo().getTypeName().equalsIgnoreCase("WIFI")) {
                showAlertDialog(getString(R.string.tip), "最新题库数据大，请确定是否在非wifi情况下下载！", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getNewCurSubjectDb(curSubject);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else
                getNewCurSubjectDb(curSubject);
        } else
            Toast.makeText(getBaseContext(), "请检查网络是否连接！", Toast.LENGTH_LONG).show();
    }

    /**
     * Starts the download of the newer database for the given subject and opens DownloadActivity
     * to show it; a subject with an empty local route isn't offered yet.
     */
    private void getNewCurSubjectDb(Subject curSubject){
        if (TextUtils.isEmpty(curSubject.getLocalRoute())) {
            Toast.makeText(getBaseContext(), "当前科目未上线，敬请期待！", Toast.LENGTH_LONG).show();
        } else {
            // An older download is deleted before a new one starts.
            if (FileUtil.newFileByName(curSubject.getKey()+"/new/MedicalDB.db") != null && FileUtil.newFileByName(curSubject.getKey()+"/new/MedicalDB.db").exists()){
                FileUtil.newFileByName(curSubject.getKey()+"/new/MedicalDB.db").delete();
            }
            // The new database's link is derived from the subject's download link, for example
            // "…/install_x.zip" becomes "…/installnew_x.zip".
            String down = curSubject.getDownlink().replace("install_", "installnew_");
            DownloadLogic.newInstance().downloadLast(curSubject.getName(), down, true);
            startActivity(new Intent(this, DownloadActivity.class));
        }
    }

    /**
     * Returns true when COUNT(*) over sqlite_master for a table named sysConfig is above 0. The
     * query text is fixed, and tabName only takes part in the null check; a query failure is
     * logged and gives false.
     */
    private boolean tabbleIsExist(String tabName, Database database1){
        boolean result = false;
        String sqlStr = "SELECT COUNT(*) FROM sqlite_master where type='table' and name='sysConfig'";

        if(tabName == null){
            return false;
        }

        TableResult cursor=null;
        try {
            cursor = database1.get_table(sqlStr,null);
            if(cursor != null && cursor.rows.size() > 0) {
                for (String[] row : cursor.rows) {
                    int rs = Integer.valueOf(row[0]);
                    if (rs > 0) {
                        result = true;
                    }
                }
            }
        }catch (SQLite.Exception e){
            e.printStackTrace();
        }
        return result;
    }

    //取得一张表所有的字段信息
    private int getAllTypeByTable(Database db,String tableName, List<TypeData> tlst){
        int result = 0;
        String sqlStr = "PRAGMA table_info('%s') ";

        TableResult cursor=null;
        try{
            // The table name is placed inside quotes by String.format.
            cursor = db.get_table(String.format(sqlStr,tableName),null);
        }catch (SQLite.Exception e){
            e.printStackTrace();
            result = -1;
            return result;
        }
        if(cursor != null && cursor.rows.size()>0){
            for(String[] row : cursor.rows){
                TypeData tp = new TypeData();

                tp.setCid(Integer.valueOf(row[0]));
                tp.setTypeName(row[1]);
                tp.setType(row[2]);
                tp.setNotnull(Integer.valueOf(row[3]));
                tp.setDefaultvalue(row[4]);
                tp.setPk(Integer.valueOf(row[5]));

                tlst.add(tp);
            }
            cursor.clear();
        }else {
            result = -1;
        }
        return result;
    }

    //取得一张表的所有数据
    private static int getOneTableValue(Database db,String tableName,List<TypeData> tp1) {
        int iRet = 0;
        String sqlStr = "select * from '%s'";
        TableResult cursor=null;
        try {
            cursor = db.get_table(String.format(sqlStr, tableName), null);
        }catch (SQLite.Exception e){
            e.printStackTrace();
            iRet = -1;
            return iRet;
        }
        if (tableName.equals("vCateList")){
            Log.i("wjd",tableName);
        }
        if(cursor != null && cursor.rows.size()>0){
            for (int i=0;i<=tp1.size()-1;i++){
                List<String> tList = new ArrayList<String>();
                for (String[] row : cursor.rows){
                    tList.add(row[i]);
                }
                tp1.get(i).setTypeValue(tList);
            }
            cursor.clear();
        }
        return iRet;
    }


    //保存一张表的所有数据
    private int insertInfoOneTable(Database db1,String sTableName,List<TypeData> lstTd){
        int iRet = 0;
        progress = 0;
        handler.sendEmptyMessage(msg.what);
        if (lstTd.size()<=0){
            iRet = 0;
        }else{
            if (lstTd.size()<=0){
                iRet = 0;
            }else{
                String sParam = "";
                for (int i=0;i<=lstTd.size()-1;i++) {
                    sParam = sParam + lstTd.get(i).getTypeName()+",";
                }
                // Drops the trailing comma, turning "id,name," into "id,name".
                sParam = sParam.substring(0,sParam.length()-1);

                if(lstTd.get(0).getTypeValue() != null && lstTd.get(0).getTypeValue().size()<=0){
                    iRet = 0;
                }else{
                    try{
                        db1.exec("begin;",null);
                    }catch (SQLite.Exception e){
                        e.printStackTrace();
                    }

                    // The first column's value count sets the number of rows; every column is
                    // expected to hold as many values.
                    int size = lstTd.get(0).getTypeValue().size();
                    for (int i=0;i<=size-1;i++){
                        String sParam1 = "(";
                        for (int j=0;j<=lstTd.size()-1;j++){
                            if (lstTd.get(j).getTypeValue().get(i) != null && lstTd.get(j).getTypeValue().get(i)!=""){
                                // Single quotes inside a value are doubled, so it's is stored as it's.
                                sParam1 = sParam1+"'"+lstTd.get(j).getTypeValue().get(i).replace("'","''")+"',";
                            }else{
                                sParam1 = sParam1+(lstTd.get(j).getTypeValue().get(i) == null ? "null," : "'',");
                            }

                        }

                        sParam1=sParam1.substring(0,sParam1.length()-1)+")";
                        sParam1 = "insert into "+sTableName+"("+sParam+") values "+sParam1;
                        sParam1 = sParam1 .substring(0,sParam1.length()-1)+")";
                        try{
                            db1.exec(sParam1,null);
                        }catch (SQLite.Exception e){
                            e.printStackTrace();
                            iRet = -1;
                            return iRet;
                        }
                        // Computed before this row is counted, so row index 4 of 10 shows 40; the
                        // bar is set to 100 after the commit.
                        progress = (i*100)/lstTd.get(0).getTypeValue().size();
                        text1 = "的第"+(i+1)+"/"+lstTd.get(0).getTypeValue().size()+"条数据";
                        handler.sendEmptyMessage(msg.what);
                    }
                    try{
                        db1.exec("commit;",null);
                    }catch (SQLite.Exception e){
                        e.printStackTrace();
                    }
                    progress = 100;
                    handler.sendEmptyMessage(msg.what);
                }
            }

        }
        return iRet;
    }


    //给旧版数据库的表添加新版新增的字段，出错返回-1
    private int updateOneTableType(Database dbOld ,Database dbNew ,String tableName){
        int iRet = 0;
        boolean isError = false;

        List<TypeData> tList = new ArrayList<>(),oList = new ArrayList<>();
        getAllTypeByTable(dbOld,tableName,oList);
        getAllTypeByTable(dbNew,tableName,tList);
        List<TypeData> valueList = new ArrayList<>();

        //取得出新数据库中存在而当前版本数据库中不存在的字段信息，放到valueList集合中
        for (int i=0;i<=tList.size()-1;i++){
            boolean isHave = false;
            TypeData tData = tList.get(i);
            for (int j=oList.size()-1;j>=0;j--){
                if (tList.get(i).getTypeName().equalsIgnoreCase(oList.get(j).getTypeName())){
                    oList.remove(j);
                    break;
                }else{
                    if (isHave){
                        TypeData t=new TypeData();
                        t.setCid(tData.getCid());
                        t.setDefaultvalue(tData.getDefaultvalue());
                        t.setNotnull(tData.getNotnull());
                        t.setPk(tData.getPk());
                        t.setType(tData.getType());
                        t.setTypeName(tData.getTypeName());
                        t.setTypeValue(tData.getTypeValue());
                        valueList.add(t);
                    }
                }
            }
        }

        //对valueList中的每个字段逐一进行添加操作
        for (int i=0;i<=valueList.size()-1;i++){
            String sParam = "";
            if ("".equals(valueList.get(i).getDefaultvalue())){
                sParam="ALTER TABLE '%s' ADD '%s' %s ";
                try{
                    dbOld.exec(String.format(sParam,tableName,valueList.get(i).getTypeName(),valueList.get(i).getType()),null);
                }catch (SQLite.Exception e){
                    e.printStackTrace();
                    isError = true;
                    break;
                }
            }else{
                sParam="ALTER TABLE '%s' ADD '%s' %s DEFAULT '%s'";
                try{
                    dbOld.exec(String.format(sParam,tableName,valueList.get(i).getTypeName(),valueList.get(i).getType(),valueList.get(i).getDefaultvalue()),null);
                }catch (SQLite.Exception e){
                    e.printStackTrace();
                    isError = true;
                }
            }

        }

        if (isError){
            iRet = -1;
        }else {
            iRet = 0;
        }

        return iRet;
    }


    //修复tQue表中的数据
    private int updateTQueData(Database dbOld ,Database dbNew){
        int iRet = 0;
        String tableName = "tQue";
        List<TypeData> tList = new ArrayList<>(),oList = new ArrayList<>();
        getAllTypeByTable(dbOld,tableName,oList);
        getAllTypeByTable(dbNew,tableName,tList);
        getOneTableValue(dbOld,tableName,oList);
        getOneTableValue(dbNew,tableName,tList);

        //将旧版数据库中tQue中的所有数据都清除
        deleteTableData(dbOld, "tQue");

        String temp = "";
        for (int i=0;i<=tList.size()-1;i++){
            temp = temp+tList.get(i).getTypeName()+",";
        }
        // Comma-joined new column names, the same for every INSERT; the backup's tQue has had any
        // missing columns added by compareOldDBAndNewDB.
        temp = temp.substring(0,temp.length()-1);
        try{
            dbOld.exec("begin;",null);
        }catch (SQLite.Exception e){
            e.printStackTrace();
        }

        if (!oList.isEmpty()&& oList.get(0).getTypeValue() != null) {
            int retSize = 0,oldSize = oList.get(0).getTypeValue().size();
            for (int i = 0; i <= tList.get(0).getTypeValue().size() - 1; i++) {
                text1 = "的第" + (i + 1) + "/" + tList.get(0).getTypeValue().size() + "条数据";
                progress = (i + 1) * 100 / tList.get(0).getTypeValue().size();
                handler.sendEmptyMessage(msg.what);
                //对更新前就存在的数据，重测与更新后的userStatus、userAnswer、userTime、userNote、userFav五个字段对应的数值同更新前一致，否则重置数据
                List<String> columnList = new ArrayList<String>(){{add("userStatus");add("userAnswer");add("userTime");add("userNote");add("userFav");}};
                int position = -1;
                // The first column of each list, by cid, is the ID used for matching; the old rows
                // are searched linearly for an equal string.
                String id1 = tList.get(0).getTypeValue().get(i);
                for(int j = 0; j < oldSize; j++) {
                    if (oList.get(0).getTypeValue().get(j).equals(id1)) {
                        position = j;
                        break;
                    }
                }
                if(position != -1) {
                    retSize++;
                    for (int j = 0; j < oList.size(); j++) {
                        String colName = oList.get(j).getTypeName();
                        String colValue = oList.get(j).getTypeValue().get(position);
                        // Only old values that are non-empty and not "0" replace the new ones. An
                        // old userFav of "1" is kept, while an old userStatus of "0" leaves the
                        // new row's value. Columns are matched by exact name, so an old column
                        // missing from the new table is not copied.
                        if(columnList.contains(colName) && !TextUtils.isEmpty(colValue) && !"0".equals(colValue)) {
                            for (TypeData t : tList) {
                                if (t.getTypeName().equals(colName)) {
                                    t.getTypeValue().set(i, colValue);
                                }
                            }
                        }
                    }
                }
                String param2="";
                for (int k=0;k<=tList.size()-1;k++){
                    // Same quoting as insertInfoOneTable: quotes are doubled, null becomes SQL
                    // null, and an empty value becomes ''.
                    if(!TextUtils.isEmpty(tList.get(k).getTypeValue().get(i))) {
                        param2 = param2 + "'"+tList.get(k).getTypeValue().get(i).replace("'","''") + "',";
                    }else {
                        param2 = param2 + (tList.get(k).getTypeValue().get(i) == null ? "null," : "'',");
                    }
                }
                param2=param2.substring(0,param2.length()-1);
                String sqlStr="insert into "+tableName+"  ("+temp+") values ("+param2+")";
                try {
                    dbOld.exec(sqlStr, null);
                }catch (SQLite.Exception e){
                    e.printStackTrace();
                    // Sets code 1, but the caller replaces it with 6 when it sees -1.
                    msg.what = 1;
                    iRet = -1;
                    return iRet;
                }
            }
            // Number of new rows that found an old row with the same ID.
            Log.i("wjd", "matchCount: " + retSize);
            try {
                dbOld.exec("commit;", null);
            } catch (SQLite.Exception e) {
                e.printStackTrace();
            }
            return 0;
        }else
            return -1;
    }


    //删除表中的所有数据
    private int deleteTableData(Database db1, String tab) {
        int iRet = 0;

        String sqlStr="delete from "+tab+" where 1=1 ";
        try {
            db1.exec(sqlStr, null);
        }catch (SQLite.Exception e){
            e.printStackTrace();
            iRet = -1;
        }
        return iRet;
    }


    /**
     * 获取表名及表结构信息
     */
    private int getTableNameAndTypeInfo(Database db0,List<TableType> tlst){
        int iRet = 0;
        String sqlStr = "select name,sql from sqlite_master where type = 'table'";
        TableResult cursor = null;
        try {
            cursor = db0.get_table(sqlStr,null);
        }catch(SQLite.Exception e){
            e.printStackTrace();
            iRet = -1;
            return iRet;
        }
        if(cursor != null && cursor.rows.size()>0){
            for (String[] row : cursor.rows){
                TableType tlb = new TableType();
                tlb.setTableName(row[0]);
                tlb.setSql(row[1]);

                List<TypeData> Tps = new ArrayList<>();
                getAllTypeByTable(db0,row[0],Tps);

                tlb.setTypeList(Tps);
                tlb.setType(0);
                tlst.add(tlb);
            }
            cursor.clear();
        }else {
            iRet = -1;
        }
        return iRet;
    }


    //比较两个数据库的表结构信息
    private int compareOldDBAndNewDB(Database db1,Database db0){

        int iRet = 0;
        List<TableType> tList = new ArrayList<>();
        List<TableType> pListNew = new ArrayList<>();
        List<TableType> pListNewDb = new ArrayList<>();
        List<TypeData> tp = null;
        boolean isTableExists = false;

        //获取旧版数据库中所有表的表结构信息
        iRet = getTableNameAndTypeInfo(db1,tList);
        if (-1==iRet){
            return -1;
        }else {
            //获取新版数据库中所有表的表结构信息
            iRet = getTableNameAndTypeInfo(db0,pListNewDb);
            if (-1!=iRet){
                //对新版数据库中所有表的表结构信息进行遍历
                for (int i=0;i<=pListNewDb.size()-1;i++){
                    isTableExists = false;
                    //对更新前数据库中所有表的表结构信息进行遍历
                    for (int j=0;j<=tList.size()-1;j++){
                        tp = new ArrayList<>();
                        //若更新后数据库中存在当前更新前数据库中不存在的表，则将该表加入到pListNew（需要新建的表）这个集合中
                        if (pListNewDb.get(i).getTableName().equalsIgnoreCase(tList.get(j).getTableName())){
                            isTableExists = true;
                            TableType tbt = new TableType();
                            // Type 1 marks a table to alter, and its type list holds only the
                            // columns the backup lacks.
                            tbt.setType(1);
                            tbt.setTableName(pListNewDb.get(i).getTableName());
                            //将新版数据库中存在而当前版本数据库中不存在的字段信息，放到tp集合中
                            for (int k=0;k<=pListNewDb.get(i).getTypeList().size()-1;k++){
                                boolean isExists = false;
                                TypeData tpNew = pListNewDb.get(i).getTypeList().get(k);
                                for (int m=0;m<=tList.get(j).getTypeList().size()-1;m++){
                                    TypeData tpOld = tList.get(j).getTypeList().get(m);
                                    if(tpNew.getTypeName().equalsIgnoreCase(tpOld.getTypeName())){
                                        isExists = true;
                                        break;
                                    }
                                }
                                if(!isExists){
                                    TypeData t = new TypeData();
                                    t.setCid(tpNew.getCid());
                                    t.setDefaultvalue(tpNew.getDefaultvalue());
                                    t.setNotnull(tpNew.getNotnull());
                                    t.setPk(tpNew.getPk());
                                    t.setType(tpNew.getType());
                                    t.setTypeName(tpNew.getTypeName());
                                    t.setTypeValue(tpNew.getTypeValue());
                                    tp.add(t);
                                }
                            }
                            // A copy, as tp itself is cleared after the first table below.
                            tbt.setTypeList(new ArrayList<>(tp));
                            // A matched table with no missing columns needs no change and is left
                            // out of the queue.
                            if (tbt != null && tbt.getTypeList() != null && tbt.getTypeList().size()>0){
                                pListNew.add(tbt);
                            }
                            break;
                        }
                    }
                    if (!isTableExists){
                        // Queued unchanged, keeping type 0 and the CREATE statement read from db0.
                        pListNew.add(pListNewDb.get(i));
                    }
                }

                //对需要修改数据结构的表及需要新建表，循环修改表结构
                for (int i=0;i<=pListNew.size()-1;i++){
                    boolean isError = false;
                    text = "完善第"+(i+1)+"/"+pListNew.size()+"张表的表结构";
                    text1 = "";
                    // Per-table progress; the second of four queued tables shows 50.
                    progress = ((i+1)*100)/pListNew.size();

                    //当操作类型为0时为添加表
                    if (pListNew.get(i).getType()==0){
                        // The CREATE statement exactly as stored in db0's sqlite_master, so the
                        // new table matches the new version.
                        String sParam = pListNew.get(i).getSql();
                        try {
                            db1.exec(sParam, null);
                        }catch (SQLite.Exception e){
                            e.printStackTrace();
                            iRet = -1;
                            return iRet;
                        }

                        //添加新建表中的原有数据
                        if(pListNew.get(i).getTypeList().get(0).getTypeValue()!=null){
                            for (int j=0;j<=pListNew.get(i).getTypeList().get(0).getTypeValue().size()-1;j++){
                                String tabName = pListNew.get(i).getTableName();
                                insertInfoOneTable(db1,tabName, pListNew.get(i).getTypeList());
                            }
                        }
                    }else if(1==pListNew.get(i).getType()) {
                        for(int j = 0; j <= pListNew.get(i).getTypeList().size() - 1; j++) {
                            String sParam = "";
                            // A column whose default reads as an empty string is added without
                            // DEFAULT. For example, userTime INTEGER becomes "ALTER TABLE 'tQue'
                            // ADD 'userTime' INTEGER ", while a default of 0 adds "DEFAULT '0'".
                            if ("".equals(pListNew.get(i).getTypeList().get(j).getDefaultvalue())) {
                                sParam = "ALTER TABLE '%s' ADD '%s' %s ";
                                try {
                                    db1.exec(String.format(sParam, pListNew.get(i).getTableName(), pListNew.get(i).getTypeList().get(j).getTypeName(), pListNew.get(i).getTypeList().get(j).getType()), null);
                                } catch (SQLite.Exception e) {
                                    e.printStackTrace();
                                    isError = true;
                                    break;
                                }
                            } else {
                                sParam = "ALTER TABLE '%s' ADD '%s' %s DEFAULT '%s'";
                                try {
                                    db1.exec(String.format(sParam, pListNew.get(i).getTableName(), pListNew.get(i).getTypeList().get(j).getTypeName(), pListNew.get(i).getTypeList().get(j).getType(), pListNew.get(i).getTypeList().get(j).getDefaultvalue()), null);
                                } catch (SQLite.Exception e) {
                                    e.printStackTrace();
                                    isError = true;
                                }
                            }

                        }
                    }
                    // Any failed ALTER ends the schema step with code 1 and -1.
                    if (isError){
                        msg.what = 1;
                        iRet = -1;
                        return iRet;
                    }
                    if (pListNewDb!=null && !tp.isEmpty()){
                        tp.clear();
                        tp = null;
                    }
                    if (pListNewDb!=null && !pListNewDb.isEmpty()){
                        pListNewDb.clear();
                        pListNewDb = null;
                    }
                    if (pListNewDb!=null && !tList.isEmpty()){
                        tList.clear();
                        tList = null;
                    }
                    // Sends code 0 so the "完善第i/n张表的表结构" label and the bar are shown for this
                    // table.
                    handler.sendEmptyMessage(msg.what);
                }
            }else{
                iRet = -1;
                return iRet;
            }
        }


        iRet = 0;
        return iRet;
    }


    @Override
    protected void doBack(boolean isDoFinish) {
        super.doBack(isDoFinish);
    }


    /**
     * Copies one file to another in 512-byte chunks and sends a progress message after each chunk.
     * Returns -1 when the source is missing or an IOException occurs, and 0 otherwise. An empty
     * source never enters the loop, so nothing is divided by its zero length.
     */
    private int copyFile(String sOldPath, String sNewPath) {
        //获取原文件
        File fileOld = FileUtil.getFileByName(sOldPath);
        if (fileOld == null || !fileOld.exists()) {
            return -1;
        }

        //创建新文件
        File fileNew = FileUtil.newFileByName(sNewPath);

        //原文件输入流
        FileInputStream fileInputStream = null;
        //缓冲区
        byte[] buffer = new byte[512];
        //新文件输出流
        FileOutputStream fileOutputStream = null;
        //当前总数据长度
        int nCurLength = 0;
        //总数据长度
        int nAllLength = 0;
        //每次读取到buffer中的数据长度
        int nReadLength = 0;

        try{
            //使用原文件创建输入流
            fileInputStream = new FileInputStream(fileOld);
            //使用新文件创建输出流
            fileOutputStream = new FileOutputStream(fileNew);
            //根据原文件长度更新文件进度条
            nAllLength = Integer.valueOf(String.valueOf(fileOld.length()));
            //读取文件内容到buffer中
            while ((nReadLength = fileInputStream.read(buffer)) != -1) {
                //计算已经读取的总长度
                nCurLength = nCurLength + nReadLength;
                // Multiplied as a long, because 30,000,000 bytes times 100 is above
                // Integer.MAX_VALUE; halfway through, this gives 50.
                progress = (int) (((long) nCurLength * 100) / nAllLength);
                //在buffer中读取数据写到新文件
                fileOutputStream.write(buffer,0,nReadLength);
                handler.sendEmptyMessage(msg.what);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    // The output is flushed and closed in finally, on both the success and the
                    // IOException path.
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

}
