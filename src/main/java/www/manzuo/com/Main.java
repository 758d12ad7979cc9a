/*
 * Entry activity that reads launch flags from its intent, starts the app's shared init thread and,
 * when initFinished is called, routes the user onward. If the stored city lacks a name or code,
 * city selection is handed to the app with this activity as the handler. The picked city returns
 * through onActivityResult, is stored on userInfo, and jumpToHomePage then opens a product, topic,
 * movie ticket or index screen. Back presses and failed or cancelled selections close all
 * activities.
 */
package www.manzuo.com;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.domain.Topics;
import www.manzuo.com.mine.listener.SelectCityHandler;

public class Main extends AutoActivity implements SelectCityHandler{


    /**
     * These three flags stay false unless onCreate finds them in the intent extras.
     */
    private boolean isProFromService = false;
    private boolean isTopFromService = false;
    private boolean isUpdateFromService = false;
    private Topics topics;
    private Bundle extras;

    public void initFinished(){
        loadMainView();
    }

    public void loadMainView(){
        // A city counts as missing when either its name or its code is null or empty, so a city
        // with a name but no code still triggers selection.
        if(ManzuoApp.app.userInfo.getCity().getName()==null||ManzuoApp.app.userInfo
                .getCity().getName().length() == 0||ManzuoApp.app.userInfo.getCity().getCode()==null||ManzuoApp.app.userInfo.getCity().
                getCode().length() == 0){
            ManzuoApp.app.doSelectCity(this);
        }else{
            jumpToHomePage();
        }
    }

    public void jumpToHomePage() {

        // The product flag wins over the topic and update flags when several are set.
        if(isProFromService){
            Intent intent = new Intent(this, ProductActivity.class);
            intent.putExtra("isProFromService", true);
            startActivity(intent);
            finish();
            return;
        }else if(isTopFromService&&topics!=null&&extras!=null){
            // The first character of the topic type picks the screen: type "25" opens
            // TopicsWebActivity, while a type starting with another character falls through to the
            // index page.
            if(topics.getType().substring(0, 1).equals("1")) {
                Intent intent = new Intent(this, TopicsListActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return;
            } else if(topics.getType().substring(0, 1).equals("2")){
                Intent intent = new Intent(this, TopicsWebActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return;
            }else if(topics.getType().substring(0, 1).equals("3")){
                // Only target "1" is routed here; any other target under type "3" also falls
                // through to the index page.
                if(topics.getTarget().equals("1")){
                    ManzuoApp.app.curMovieTicketIndex = 1;
                    Intent intent = new Intent(this, MovieTicketActivity.class);
                    intent.putExtra("movie_ticket_index", ManzuoApp.app.curMovieTicketIndex);
                    intent.putExtra("isTopFromService", isTopFromService);
                    startActivity(intent);
                    // Unlike the other routes, this one does not call finish, so this activity
                    // stays on the back stack.
                    return;
                }
            }
        }
        // The launch extras are passed on to IndexActivity only for update launches.
        if(isUpdateFromService){
            Intent intent = new Intent(this, IndexActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        }else{
            Intent intent = new Intent(this, IndexActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent!=null){
            extras = intent.getExtras();
            if(extras!=null){
                isProFromService = extras.getBoolean("isProFromService", false);
                isTopFromService = extras.getBoolean("isTopFromService", false);
                isUpdateFromService = extras.getBoolean("isUpdateFromService", false);
                // Topics stays null when the extra is absent, which disables the topic route even
                // if its flag is set.
                topics = (Topics) extras.getSerializable("topics");
            }
        }
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Product and topic launches skip the layout, so nothing is drawn while they are routed
        // away.
        if(!isProFromService&&!isTopFromService){
            setContentView(R.layout.main);
        }
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void init() {
        ManzuoApp.app.threadCanceled = false;
        // The running flag stops a second init thread from starting while one is already active.
        if (!ManzuoApp.app.isThreadRunning) {
            ManzuoApp.app.isThreadRunning = true;
            (new Thread(ManzuoApp.app.initThread)).start();
        }
    }

    /**
     * 按下键盘上的按键时被调用
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Only the first back event sets the cancel flag; held-key repeats skip it but still
            // close all activities below.
            ManzuoApp.app.threadCanceled = true;
        }
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // A back press closes every activity.
        ManzuoApp.app.closeAllActivity();
        return true;
    }

    @Override
    public void onCitySelected() {
        Intent intent = new Intent();
        intent.setClass(this, SelectCityActivity.class);
        // Request code 0 must match the case handled in onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any other request code, a non-OK result, or an OK result without data or extras closes
        // all activities.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case RESULT_OK:
                        if(data!=null){
                            Bundle bundle = data.getExtras();
                            if(bundle!=null){
                                // The cast yields null when the bundle has no city, which
                                // onCityChanged treats as a failed selection.
                                ManzuoApp.app.selectCity = (City)bundle.getSerializable("city");
                                onCityChanged();
                                return;
                            }
                        }
                        ManzuoApp.app.closeAllActivity();
                        return;
                    default:
                        ManzuoApp.app.closeAllActivity();
                        return;
                }
        }
        ManzuoApp.app.closeAllActivity();
    }

    public void onCityChanged() {
        if(ManzuoApp.app.selectCity==null){
            ManzuoApp.app.closeAllActivity();
        }else{
            // The city is set on userInfo before routing, so later checks in loadMainView find it.
            ManzuoApp.app.userInfo.setCity(ManzuoApp.app.selectCity);
            ManzuoApp.app.saveUserCity();
            jumpToHomePage();
        }
    }

}
