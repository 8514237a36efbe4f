/*
 * Reports an uncaught crash to the backend and then passes it on to the handler that was the
 * default when this one was constructed. uncaughtException reads the stored member number from
 * shared preferences, which decides whether to report. It builds a title from the top stack frame
 * and a multi-section text body (language, time, SDK level, app version code, member number, both
 * messages, full trace). It wraps these with three labels in a JSON object and posts it
 * asynchronously. The previous handler is captured in the constructor, so construct this object
 * before installing it as the default.
 */
package com.belvidex.village.ExceptionHandler;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The handler that was the default at construction time. Every crash ends up forwarded to it,
     * whether or not a report was sent.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    Application application;

    public CustomExceptionHandler(Application application) {
        this.application = application;

        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String numeroSocio = "";
        try {
            // Any failure reading preferences is swallowed, which leaves numeroSocio empty and so
            // skips reporting.
            SharedPreferences pref = application.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            numeroSocio = pref.getString("numSocio", "");
        } catch (Exception err) {
        }

        // Reporting runs only for a stored member number other than this value. The crash is handed
        // to the previous handler in every case.
        if (!numeroSocio.equals("14000000") && !numeroSocio.equals("")) {
            try {
                // Stays as this placeholder when the package lookup below fails.
                String versionCode = "Desconhecida";

                try {
                    final PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                    versionCode = pInfo.versionCode + "";

                } catch (PackageManager.NameNotFoundException e2) {
                }

                // The title has the form ".Class.method.line" from the innermost frame, for
                // example ".com.x.Foo.bar.42". It stays empty when the throwable has no stack
                // frames.
                StringBuilder title = new StringBuilder("");
                StackTraceElement[] arr = e.getStackTrace();
                if (arr.length > 0) {
                    StackTraceElement stackTraceElement = arr[0];
                    title.append(".").append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName()).append(".").append(stackTraceElement.getLineNumber());
                }

                // The full trace, including causes, is rendered into a string through a
                // PrintWriter.
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                String stacktrace = result.toString();

                StringBuilder message = new StringBuilder("");
                message.append("Idioma: \n").append(RestClient.lang).append("\n").append("-------------------------------------------------\n");
                message.append("Hora do Crash: \n").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()))
                        .append("\n-------------------------------------------------\n");
                message.append("Versão do SDK: \n").append(Build.VERSION.SDK_INT)
                        .append("\n-------------------------------------------------\n");
                message.append("Versão da App: \n").append(versionCode)
                        .append("\n-------------------------------------------------\n");
                message.append("Número de funcionário: \n").append(numeroSocio).append("\n-------------------------------------------------\n");
                message.append("Mensagem: \n").append(e.getMessage()).append("\n-------------------------------------------------\n");
                message.append("Mensagem2: \n").append(e.getLocalizedMessage()).append("\n-------------------------------------------------\n");
                message.append("StackTrace: \n").append(stacktrace).append("\n-------------------------------------------------\n");
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("title", title);
                jsonParams.put("message", message);

                JSONArray jsonArrayLabels = new JSONArray();
                jsonArrayLabels.put("Crash_Report");
                jsonArrayLabels.put("Android");
                jsonArrayLabels.put("Clients");

                jsonParams.put("labels", jsonArrayLabels);

                // The body is encoded as UTF-8 so that the accented Portuguese section headings
                // survive the transfer.
                StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

                // The post is asynchronous and both callbacks are empty, so the outcome is
                // ignored. The crashing thread only waits for it through the sleep below.
                RestClient.postJson(application.getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=sendCrashingErrorToJira", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    }
                });

            } catch (Exception ex) {
                // A failure while building or posting the report is only printed. Control still
                // reaches the sleep and the forwarding call.
                ex.printStackTrace();
            }

            Log.d("RESTCLIENT", "uncaughtException: ");

            // Give the asynchronous report a moment before handing over to the default handler
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Forwarding keeps the platform's normal crash behaviour once reporting has been
        // attempted.
        defaultUEH.uncaughtException(t, e);
    }


}
