/*
 * Base for form screens: a subclass sets layoutId in its constructor, before onCreate inflates it,
 * and implements submit. A click on the submit button collects the texts of the EditTexts that are
 * direct children of the layout's root, in layout order. SubmitTask passes these to submit off the
 * main thread. On success it sets result 1 and finishes; otherwise it shows a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import common.BaseTask;
import ir.budget.golestanmporg.R;
import service.ForumService;

/**
 * A forum screen of text fields and a submit button. The fields' texts, in layout order, go to
 * submit in the background; success gives result 1 and closes the screen, failure shows the
 * server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity
{
    public ApplicationContext appContext;
    public long               moduleId;
    /**
     * Must be set by the subclass constructor, since onCreate passes it to setContentView.
     */
    public int                layoutId;
    public SubmitTask         submitTask;

    public abstract ForumService.ActionResult submit(String[] fields);

    public class SubmitTask extends BaseTask<String, Void, ForumService.ActionResult>
    {
        @Override
        public ForumService.ActionResult doInBackground(String... fields)
        {
            return submit(fields);
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result)
        {
            if (result.success)
            {
                setResult(1);
                finish();
            }
            else
            {
                // An empty or null server message falls back to the standard error text.
                String message = TextUtils.isEmpty(result.message) ? getString(R.string.standard_error_message) : result.message;
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        appContext = (ApplicationContext) getApplicationContext();
        // Reads 0 when the extra is missing.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);

        final ViewGroup form = (ViewGroup) findViewById(android.R.id.content);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                List<String> fields = new ArrayList<String>();
                // Only the root layout's direct children are scanned, so fields nested in another
                // group are skipped. With a subject and a message field, submit gets them as
                // fields[0] and fields[1].
                ViewGroup layout = (ViewGroup) form.getChildAt(0);
                for (int i = 0; i < layout.getChildCount(); i++)
                {
                    if (layout.getChildAt(i) instanceof EditText)
                    {
                        fields.add(((EditText) layout.getChildAt(i)).getText().toString());
                    }
                }
                // A new task is made for each click, since an AsyncTask can run only once.
                submitTask = new SubmitTask();
                submitTask.execute(fields.toArray(new String[0]));
            }
        });
    }
}
