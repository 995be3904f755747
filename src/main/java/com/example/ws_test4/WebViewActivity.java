/*
 * Shows one web page inside the app: the title and address come from the launching intent, the
 * WebView runs with JavaScript enabled, and the close button finishes.
 */
package com.example.ws_test4;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        TextView tvTitle = findViewById(R.id.tv_title);
        webView = findViewById(R.id.webview);
        Button btnClose = findViewById(R.id.btn_close);

        // 제목과 주소는 MenuSetActivity가 넣은 extra 이름 그대로 받음
        tvTitle.setText(getIntent().getStringExtra("EXTRA_TITLE"));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()); // 링크도 이 화면 안에서 열기
        String url = getIntent().getStringExtra("EXTRA_URL");
        // Without EXTRA_URL the WebView stays blank; a missing title likewise leaves the heading
        // empty.
        if (url != null) {
            webView.loadUrl(url);
        }

        btnClose.setOnClickListener(v -> finish());
    }
}
