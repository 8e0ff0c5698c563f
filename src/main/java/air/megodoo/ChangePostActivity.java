/*
 * Lets the user change an existing wall post: pick who can see it, choose which social networks it
 * is shared to, or delete it. onCreate reads the post from the cache using the strip_id and
 * strip_type extras and keeps each setting twice: an old value as loaded, and a new value that
 * clicks change. onResume redraws the network icons from the current authorization state. save()
 * compares new with old, sends network add and remove requests, marks changed networks in the
 * cached post, sends a privacy change if there is one, and finishes. Deleting goes through a
 * confirmation dialog and an API call whose callback removes the post and closes the screen.
 */
package air.megodoo;

import air.megodoo.api.Api;
import air.megodoo.api.MegodooApiClient;
import air.megodoo.data.SocNetworkItem;
import air.megodoo.data.WallItem;
import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.NetworkConnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Activity for changing the post
 * 
 * allow you to delete post, to change settings of visibility, to publish of not publish post to networks
 * 
 *
 */
public class ChangePostActivity extends Activity {
  private static final String TAG = "ChangePostActivity";
  
  /**
   * Post being edited, looked up in the cache for its strip type; save() looks it up again before
   * writing to it.
   */
  private WallItem wallItem;
  
  private FrameLayout btnBack;
  private FrameLayout btnOk;
  private ImageView imgDelete;
  
  /**
   * Authorization state of this network as seen at the last onResume. It starts true so the first
   * resume never auto-selects the network; only a change from false to true between two resumes
   * does. The vk, tw, lj and od groups below follow the same pattern.
   */
  private boolean    fbAuth = true;
  private ImageView  imgFbGlow;
  private ImageView  imgFb;
  /**
   * Selection the user sees and save() sends; save() compares it with oldFbChecked, which holds
   * the loaded state, to decide what changed.
   */
  private boolean    newFbChecked;
  private boolean    oldFbChecked;
  
  private boolean    vkAuth = true;
  private ImageView  imgVkGlow;
  private ImageView  imgVk;
  private boolean    newVkChecked;
  private boolean    oldVkChecked;
  
  private boolean    twAuth = true;
  private ImageView  imgTwGlow;
  private ImageView  imgTw;
  private boolean    newTwChecked;
  private boolean    oldTwChecked;
  
  private boolean    ljAuth = true;
  private ImageView  imgLjGlow;
  private ImageView  imgLj;
  private boolean    newLjChecked;
  private boolean    oldLjChecked;
  
  private boolean    odAuth = true;
  private ImageView  imgOdGlow;
  private ImageView  imgOd;
  private boolean    newOdChecked;
  private boolean    oldOdChecked;
  
  private ImageView imgPrivateMeGlow;
  private ImageView imgPrivateMe;
  private ImageView imgPrivateGroupGlow;
  private ImageView imgPrivateGroup;
  private ImageView imgPrivateAllGlow;
  private ImageView imgPrivateAll;
  
  /**
   * Visibility chosen on screen: 3 for the private_me button, 1 for private_group, 2 for
   * private_all. oldPrivateStatus keeps the loaded value, so save() calls the API only when the
   * two differ.
   */
  private int      newPrivateStatus;
  private int      oldPrivateStatus;
  
  /**
   * Spinner shown while a delete request runs; onDestroy dismisses it and sets the field to null.
   */
  private ProgressDialog progressDialog;
 
  /**
   * Root view handed to each NetworkConnection started in save().
   */
  private View content;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.change_post_layout);
    
    // strip_id picks the post and strip_type picks which cache holds it.
    String strip_id = getIntent().getStringExtra("strip_id");
    String strip_type = getIntent().getStringExtra("strip_type");
    
    // Without both extras the post can't be found, so the screen closes before any view is set up.
    if (strip_id == null || strip_type == null) {
      finish();
      return;
    }
    
    // Built once here but shown only after a confirmed delete; it is cancelable, so back dismisses
    // it.
    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle(getString(R.string.please_wait));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    
    wallItem = WallItemCache.getCacheForType(strip_type).getItemByStripId(strip_id);
    
    content = findViewById(R.id.content);
    
    // Back closes the screen without saving anything; ok runs save(), which also closes it.
    btnBack = (FrameLayout) findViewById(R.id.go_back_action_btn);
    btnBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();        
      }
    });
    
    btnOk = (FrameLayout) findViewById(R.id.ok_action_btn);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();        
      }
    });
    
    // The three privacy buttons act as a radio group: each click sets newPrivateStatus and lights
    // only its own glow. All three glow views are looked up here in onCreate before any click can
    // run, so each listener can hide the other two.
    oldPrivateStatus = wallItem.getPrivateStatus();
    newPrivateStatus = oldPrivateStatus;
    imgPrivateMeGlow = (ImageView) findViewById(R.id.private_me_shad);
    imgPrivateMe = (ImageView) findViewById(R.id.private_me);
    if (wallItem.getPrivateStatus()==3) {
      imgPrivateMeGlow.setVisibility(View.VISIBLE);
    } else {
      imgPrivateMeGlow.setVisibility(View.INVISIBLE);
    }
    imgPrivateMe.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        newPrivateStatus = 3;
        imgPrivateMeGlow.setVisibility(View.VISIBLE);
        imgPrivateGroupGlow.setVisibility(View.INVISIBLE);
        imgPrivateAllGlow.setVisibility(View.INVISIBLE);
      }
    });
    
    
    
    imgPrivateGroupGlow = (ImageView) findViewById(R.id.private_group_shad);
    imgPrivateGroup = (ImageView) findViewById(R.id.private_group);
    if (wallItem.getPrivateStatus()==1) {
      imgPrivateGroupGlow.setVisibility(View.VISIBLE);
    } else {
      imgPrivateGroupGlow.setVisibility(View.INVISIBLE);
    }
    imgPrivateGroup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        newPrivateStatus = 1;
        imgPrivateMeGlow.setVisibility(View.INVISIBLE);
        imgPrivateGroupGlow.setVisibility(View.VISIBLE);
        imgPrivateAllGlow.setVisibility(View.INVISIBLE);
      }
    });
    
    
    
    imgPrivateAllGlow = (ImageView) findViewById(R.id.private_all_shad);
    imgPrivateAll = (ImageView) findViewById(R.id.private_all);
    if (wallItem.getPrivateStatus()==2) {
      imgPrivateAllGlow.setVisibility(View.VISIBLE);
    } else {
      imgPrivateAllGlow.setVisibility(View.INVISIBLE);
    }
    imgPrivateAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        newPrivateStatus = 2;
        imgPrivateMeGlow.setVisibility(View.INVISIBLE);
        imgPrivateGroupGlow.setVisibility(View.INVISIBLE);
        imgPrivateAllGlow.setVisibility(View.VISIBLE);
      }
    });

    // A network counts as selected only when its status is exactly 1; any other value loads as
    // unselected.
    oldFbChecked = (wallItem.getStatusFc()==1);
    newFbChecked = oldFbChecked;
    
    oldVkChecked = (wallItem.getStatusVk()==1);
    newVkChecked = oldVkChecked;
    
    oldTwChecked = (wallItem.getStatusTw()==1);
    newTwChecked = oldTwChecked;
    
    oldLjChecked = (wallItem.getStatusLj()==1);
    newLjChecked = oldLjChecked;
    
    oldOdChecked = (wallItem.getStatusOd()==1);
    newOdChecked = oldOdChecked;
    
    imgFbGlow = (ImageView) findViewById(R.id.fc_icon_shad);
    imgFb = (ImageView) findViewById(R.id.fc_icon);
    // Glows start hidden. onResume then sets them from the new*Checked flags (the saved state at
    // first) and the current authorization.
    imgFbGlow.setVisibility(View.INVISIBLE);
    // Scans the whole network list for an authorized fc entry. If one is found, the click toggles
    // the selection and its glow. If not, it opens the login screen and leaves the selection
    // alone, and onResume picks up the new login on return. The four listeners below follow the
    // same steps for vk, tw, lj and od.
    imgFb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean autorized = false;
        for (SocNetworkItem socItem:AppApplication.getInstance().getSocNetworkList()) {
          if (socItem.getNetId().equals("fc") && socItem.isAutorize()) {
            autorized = true;
          }
        }
        if (autorized) {
          newFbChecked=(!newFbChecked);
          if (newFbChecked) {
            imgFbGlow.setVisibility(View.VISIBLE);
          } else {
            imgFbGlow.setVisibility(View.INVISIBLE);
          }
        } else {
          Intent in = new Intent(ChangePostActivity.this, AuthorizationFacebookActivity.class);
          startActivity(in);
        }
      }
    });
    
    imgVkGlow = (ImageView) findViewById(R.id.vk_icon_shad);
    imgVk = (ImageView) findViewById(R.id.vk_icon);
    imgVkGlow.setVisibility(View.INVISIBLE);
    imgVk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean autorized = false;
        for (SocNetworkItem socItem:AppApplication.getInstance().getSocNetworkList()) {
          if (socItem.getNetId().equals("vk") && socItem.isAutorize()) {
            autorized = true;
          }
        }
        if (autorized) {
          newVkChecked=(!newVkChecked);
          if (newVkChecked) {
            imgVkGlow.setVisibility(View.VISIBLE);
          } else {
            imgVkGlow.setVisibility(View.INVISIBLE);
          }
        } else {
          Intent in = new Intent(ChangePostActivity.this, AuthorizationVkontakteActivity.class);
          startActivity(in);
        }
      }
    });
    
    imgTwGlow = (ImageView) findViewById(R.id.tw_icon_shad);
    imgTw = (ImageView) findViewById(R.id.tw_icon);
    imgTwGlow.setVisibility(View.INVISIBLE);    
    imgTw.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean autorized = false;
        for (SocNetworkItem socItem:AppApplication.getInstance().getSocNetworkList()) {
          if (socItem.getNetId().equals("tw") && socItem.isAutorize()) {
            autorized = true;
          }
        }
        if (autorized) {
          newTwChecked=(!newTwChecked);
          if (newTwChecked) {
            imgTwGlow.setVisibility(View.VISIBLE);
          } else {
            imgTwGlow.setVisibility(View.INVISIBLE);
          }
        } else {
          Intent in = new Intent(ChangePostActivity.this, AuthorizationTwitterActivity.class);
          startActivity(in);
        }
      }
    });
    
    imgLjGlow = (ImageView) findViewById(R.id.lj_icon_shad);
    imgLj = (ImageView) findViewById(R.id.lj_icon);
    imgLjGlow.setVisibility(View.INVISIBLE);
    imgLj.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean autorized = false;
        for (SocNetworkItem socItem:AppApplication.getInstance().getSocNetworkList()) {
          if (socItem.getNetId().equals("lj") && socItem.isAutorize()) {
            autorized = true;
          }
        }
        if (autorized) {
          newLjChecked=(!newLjChecked);
          if (newLjChecked) {
            imgLjGlow.setVisibility(View.VISIBLE);
          } else {
            imgLjGlow.setVisibility(View.INVISIBLE);
          }
        } else {
          Intent in = new Intent(ChangePostActivity.this, AuthorizationLJournalActivity.class);
          startActivity(in);
        }
      }
    });
    
    imgOdGlow = (ImageView) findViewById(R.id.od_icon_shad);
    imgOd = (ImageView) findViewById(R.id.od_icon);
    imgOdGlow.setVisibility(View.INVISIBLE);
    imgOd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean autorized = false;
        for (SocNetworkItem socItem:AppApplication.getInstance().getSocNetworkList()) {
          if (socItem.getNetId().equals("od") && socItem.isAutorize()) {
            autorized = true;
          }
        }
        if (autorized) {
          newOdChecked=(!newOdChecked);
          if (newOdChecked) {
            imgOdGlow.setVisibility(View.VISIBLE);
          } else {
            imgOdGlow.setVisibility(View.INVISIBLE);
          }
        } else {
          Intent in = new Intent(ChangePostActivity.this, AuthorizationOdnoklassnikiActivity.class);
          startActivity(in);
        }
      }
    });
    

    imgDelete = (ImageView) findViewById(R.id.delete_post_btn);
    // Deleting never happens directly; it waits for the user to confirm in a dialog.
    imgDelete.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        showConfirmDeleteDialog();
      }
    });
    
    
    
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // This also runs after returning from an authorization screen. Unauthorized icons are drawn at
    // half alpha (127 of 255). A network authorized since the last resume is selected, and the glow
    // shows the new*Checked flag, so what is lit is what save() sends.
    for (SocNetworkItem socItem:AppApplication.getInstance().getSocNetworkList()) {
      if (socItem.getNetId().equals("fc")) {
        if (!socItem.isAutorize()) {
          imgFb.getDrawable().setAlpha(127);
        } else {
          imgFb.getDrawable().setAlpha(255);
        }
        // Example: fbAuth was false at the last resume, the user logged in and came back, so
        // isAutorize() is now true and newFbChecked becomes true even if it was false. On the next
        // resume fbAuth is true, so the flag stays as the user set it.
        newFbChecked = newFbChecked || ((!fbAuth) && (socItem.isAutorize()));
        if (newFbChecked) {
          imgFbGlow.setVisibility(View.VISIBLE);
        } else {
          imgFbGlow.setVisibility(View.INVISIBLE);
        }
        // Stored for the next resume so the auto-select fires only once per login.
        fbAuth = socItem.isAutorize();        
      }
      if (socItem.getNetId().equals("vk")) {
        if (!socItem.isAutorize()) {
          imgVk.getDrawable().setAlpha(127);
        } else {
          imgVk.getDrawable().setAlpha(255);
        }
        newVkChecked = newVkChecked || ((!vkAuth) && (socItem.isAutorize()));
        if (newVkChecked) {
          imgVkGlow.setVisibility(View.VISIBLE);
        } else {
          imgVkGlow.setVisibility(View.INVISIBLE);
        }
        vkAuth = socItem.isAutorize();        
      }
      if (socItem.getNetId().equals("tw")) {
        if (!socItem.isAutorize()) {
          imgTw.getDrawable().setAlpha(127);
        } else {
          imgTw.getDrawable().setAlpha(255);
        }
        newTwChecked = newTwChecked || ((!twAuth) && (socItem.isAutorize()));
        if (newTwChecked) {
          imgTwGlow.setVisibility(View.VISIBLE);
        } else {
          imgTwGlow.setVisibility(View.INVISIBLE);
        }
        twAuth = socItem.isAutorize();        
      }
      if (socItem.getNetId().equals("lj")) {
        if (!socItem.isAutorize()) {
          imgLj.getDrawable().setAlpha(127);
        } else {
          imgLj.getDrawable().setAlpha(255);
        }
        newLjChecked = newLjChecked || ((!ljAuth) && (socItem.isAutorize()));
        if (newLjChecked) {
          imgLjGlow.setVisibility(View.VISIBLE);
        } else {
          imgLjGlow.setVisibility(View.INVISIBLE);
        }
        ljAuth = socItem.isAutorize();        
      }
      if (socItem.getNetId().equals("od")) {
        if (!socItem.isAutorize()) {
          imgOd.getDrawable().setAlpha(127);
        } else {
          imgOd.getDrawable().setAlpha(255);
        }
        newOdChecked = newOdChecked || ((!odAuth) && (socItem.isAutorize()));
        if (newOdChecked) {
          imgOdGlow.setVisibility(View.VISIBLE);
        } else {
          imgOdGlow.setVisibility(View.INVISIBLE);
        }
        odAuth = socItem.isAutorize();        
      }
    }
  }
  
  /**
   * Turns the differences between new and old selections into requests. Networks switched on go
   * into addSn and networks switched off go into removeSn, each a comma-separated list of ids;
   * unchanged networks go into neither.
   */
  private void save() {
    //synchronize wall item
    wallItem = WallItemCache.getCacheForType(wallItem.getStrip_type()).getItemByStripId(wallItem.getStrip_id());

    // Example: fc and tw newly selected and vk deselected gives addSn "fc,tw," and then "fc,tw"
    // once the trailing comma is cut, and removeSn "vk".
    String addSn = "";
    String removeSn = "";
    
    // A network joins addSn only if it is selected now and was not selected at load.
    if (newFbChecked && (newFbChecked!=oldFbChecked)) {
      addSn += "fc,";
    }
    if (newVkChecked && (newVkChecked!=oldVkChecked)) {
      addSn += "vk,";
    }
    if (newTwChecked && (newTwChecked!=oldTwChecked)) {
      addSn += "tw,";
    }
    if (newLjChecked && (newLjChecked!=oldLjChecked)) {
      addSn += "lj,";
    }
    if (newOdChecked && (newOdChecked!=oldOdChecked)) {
        addSn += "od,";
      }
    // Cutting the last character drops the trailing comma; the length check keeps an empty list
    // empty.
    if (addSn.length()>0) addSn = addSn.substring(0, addSn.length()-1);

    // Mirror rule for removeSn: deselected now but selected at load.
    if (!newFbChecked && (newFbChecked!=oldFbChecked)) {
      removeSn += "fc,";
    }
    if (!newVkChecked && (newVkChecked!=oldVkChecked)) {
      removeSn += "vk,";
    }
    if (!newTwChecked && (newTwChecked!=oldTwChecked)) {
      removeSn += "tw,";
    }
    if (!newLjChecked && (newLjChecked!=oldLjChecked)) {
      removeSn += "lj,";
    }
    if (!newOdChecked && (newOdChecked!=oldOdChecked)) {
        removeSn += "od,";
      }
    if (removeSn.length()>0) removeSn = removeSn.substring(0, removeSn.length()-1);
    
    Log.e(TAG,"addSn "+addSn);
    Log.e(TAG,"removeSn "+removeSn);
    
    // The network requests are started with the tabbed wall activity instance and with no progress
    // bar.
    TabbedWallActivity act = TabbedWallActivity.getInstance();
    
    ProgressBar prg = null;
    
    // Each list gets its own request, sent only when the list is non-empty; the remove request is
    // started before the add request.
    if (removeSn.length()>0) {
      NetworkConnection nc = new NetworkConnection();
      nc.startConnection(NetworkConnection.DELETE_SN_ENTRY, act, prg, removeSn, wallItem, content);
    }
    
    if (addSn.length()>0) {
      NetworkConnection nc = new NetworkConnection();
      nc.startConnection(NetworkConnection.ADD_SN_ENTRY, act, prg, addSn, wallItem, content);      
    }
    
    // Every network whose selection changed, in either direction, gets status 3 in the cached
    // post, which saveModifiedItem then stores.
    if (newFbChecked!=oldFbChecked){
      wallItem.setStatusFc(3);
    }
    if (newVkChecked!=oldVkChecked){
      wallItem.setStatusVk(3);
    }
    if (newTwChecked!=oldTwChecked){
      wallItem.setStatusTw(3);
    }
    if (newLjChecked!=oldLjChecked){
      wallItem.setStatusLj(3);
    }
    if (newOdChecked!=oldOdChecked){
      wallItem.setStatusOd(3);
    }
    
    WallItemCache.getCacheForType(wallItem.getStrip_type()).saveModifiedItem(wallItem);
    Log.i(TAG, "soc statuses:  " + 
                wallItem.getStatusFc() + " : " +
                wallItem.getStatusVk() + " : " + 
                wallItem.getStatusTw() + " : " + 
                wallItem.getStatusLj());
    
    // The privacy change is sent only when the choice differs. finish() runs right after the call
    // is started, so the callback touches no views of this screen. It reads the post from the
    // cache again and writes the new status only if the post is still there; an error is only
    // logged.
    if (newPrivateStatus!=oldPrivateStatus) {
      Api.getApiClient().changeEntrySettings(wallItem.getStrip_id(), newPrivateStatus, new MegodooApiClient.Callback<Void>(){
        @Override
        public void onCallbackRun(Void obj, air.megodoo.api.Error error) {
          if (error==null) {
            //synchronize wall item again
            WallItemCache cache = WallItemCache.getCacheForType(wallItem.getStrip_type());
            WallItem itm = cache.getItemByStripId(wallItem.getStrip_id());
            if (itm!=null) {
              itm.setPrivateStatus(newPrivateStatus);
              cache.saveModifiedItem(itm);
            }
          } else {
            Log.d(TAG,"onCallbackRun "+error.getMessage());
          }
        }
      });
    }
    
    // The screen closes without waiting for any of the requests above.
    finish();
  }
  
  /**
   * Asks for confirmation in a dialog that back or an outside touch can't dismiss; only Yes starts
   * the delete, and Cancel just closes the dialog.
   */
  private void showConfirmDeleteDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.confirm_delete));
    builder.setTitle(getString(R.string.delete));
    builder.setCancelable(false);
    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // The spinner covers the delete request and is dismissed in its callback, which
            // finishes the activity once the post is deleted.
            progressDialog.show();
            Api.getApiClient().deleteEntry(wallItem.getStrip_id(), new MegodooApiClient.Callback<Void>(){

              @Override
              public void onCallbackRun(Void obj, air.megodoo.api.Error error) {
                // The field is null when the user left the screen before the answer came.
                if (progressDialog!=null) {
                  progressDialog.dismiss();
                }
                // A failed delete leaves the post as it is and says why, while the screen is open.
                if (error!=null) {
                  if (!isFinishing()) {
                    AppApplication.getInstance().showMessage(getString(R.string.error), error.getMessage(), ChangePostActivity.this);
                  }
                  return;
                }
                // On success the post is flagged as deleted and removed from the "ME" cache,
                // whatever its strip type, before the screen closes.
                wallItem.setIsDeleted(true);
                WallItemCache.getCacheForType("ME").removeItem(wallItem);
                finish();
              }
              
            });
            
          }
        });
    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    
    AlertDialog alert = builder.create();
    
    alert.show(); 
  }
  
  /**
   * Dismissing here keeps the spinner from outliving the window of a finished activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (progressDialog!=null) {
      progressDialog.dismiss();
      progressDialog=null;
    }
  }
}
