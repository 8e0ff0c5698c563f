/*
 * Shows an inline comment editor inside a given parent view and hands the typed text to a
 * listener. Its state lives in static fields, so only one editor is tracked at a time: comment()
 * fills them, and sendComment(), the back button and close() clear the parent and view.
 * sendComment() can be triggered by the ok button or by typing a line break, and it drops text
 * that is empty or unchanged from the starting text.
 */
package air.megodoo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CommentHelper {
  private static ViewGroup parent = null;
  private static View view = null;
  private static OnCommentAddedListener callback = null;
  private static String initText = "";
  
  public interface OnCommentAddedListener {
    public void commentAdded(String text);
  }
  
  public static void comment(Context ctx, final ViewGroup parent, String edtText, OnCommentAddedListener callback) {
    CommentHelper.parent = parent;
    CommentHelper.callback = callback;
    
    final View view = LayoutInflater.from(ctx).inflate(R.layout.add_comment, null);
    CommentHelper.view = view;
    parent.addView(view);
    
    final EditText commentText = (EditText) view.findViewById(R.id.comment_text);
    commentText.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void afterTextChanged(Editable s) {
        // A newline at the end of the text acts as the send key.
        if (s.toString().endsWith("\n")) {
          sendComment();          
        }
      }
    });
      
    initText = "";
    if (edtText != null) { 
      initText = edtText;
      // A space is added after the starting text so the user types after it, and the cursor is
      // then moved to the end.
      commentText.setText(edtText + " ");
    }
    commentText.setSelection(commentText.getText().length());
    commentText.requestFocus();
    
    final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(commentText, 0);
    
    view.findViewById(R.id.go_back_action_btn).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        parent.removeView(view);
        imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
        
        // release the static resources
        CommentHelper.parent = null;
        CommentHelper.view = null;
      }
    });
    
    view.findViewById(R.id.ok_action_btn).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        sendComment();
      }
    });
  }
  
  public static void sendComment() {
    EditText commentText = (EditText) view.findViewById(R.id.comment_text);
    
    // don't send the comment if text is empty or the same as initial text
    String text = commentText.getText().toString().trim();
    // Example: an editor started with "hi" holds "hi ", which trims to "hi", so nothing is sent
    // until the user adds more.
    if (text.length() == 0 || text.equals(initText.trim())) {
      return;
    }
    
    final InputMethodManager imm = (InputMethodManager) parent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
    parent.removeView(view);
    
    // release the static resources
    parent = null;
    view = null;
    
    if (callback != null) {
      // The text passed on is the untrimmed field content; the callback is cleared after use so it
      // runs once.
      callback.commentAdded(commentText.getText().toString());
    }
    
    callback = null;
  }
  
  public static boolean isOpen() {
    return (parent != null) && (view != null);
  }
  
  /**
   * Returns true only if an editor was showing and has now been removed; either way the static
   * parent and view are cleared, while the callback is left as it is.
   */
  public static boolean close() {
    if (isOpen()) {
      parent.removeView(view);      
      parent = null;
      view = null;
      return true;
    }
    parent = null;
    view = null;
    return false;
  }
}
