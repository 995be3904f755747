/*
 * Paged resident list, ten rows a page, loaded from UserDatabaseHelper by offset. Edit and add
 * both open UserInfoActivity; edit passes the resident's _id as "user_id". onResume reloads the
 * current page, so changes show when that form closes. Delete asks for confirmation, removes the
 * row by _id and reloads the same page.
 */
package com.example.ws_test4;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 사용자(입소자) 목록을 10명씩 보여주고 추가, 수정, 삭제로 이동.
 */
public class UserListActivity extends AppCompatActivity {

    private static final int PAGE_SIZE = 10;
    /**
     * The offset is currentPage * PAGE_SIZE, so page 2 covers rows 21 to 30.
     */
    private int currentPage = 0; // 0부터 시작 (0 -> 1~10번)
    private RecyclerView recyclerView;
    private UserAdapter adapter;
    private UserDatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        dbHelper = new UserDatabaseHelper(this);

        recyclerView = findViewById(R.id.recycler_view_users);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new UserAdapter(new ArrayList<>(), new UserAdapter.OnItemClickListener() {
            @Override
            public void onEditClick(User user) {
                // 수정: 사용자 행 번호를 넘겨 입력창을 채움
                Intent intent = new Intent(UserListActivity.this, UserInfoActivity.class);
                intent.putExtra("user_id", user.getId());
                startActivity(intent);
            }

            @Override
            public void onDeleteClick(final User user) {
                new AlertDialog.Builder(UserListActivity.this)
                        .setTitle("삭제 확인")
                        .setMessage("정말로 삭제하시겠습니까?")
                        .setPositiveButton("예", (dialog, which) -> {
                            // After the delete, the same page range is reloaded, so later
                            // residents shift up into it.
                            dbHelper.deleteUser(user.getId());
                            loadUsers(); // 새로고침
                            Toast.makeText(UserListActivity.this, "삭제되었습니다.", Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("아니오", null)
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);

        Button btnPrev = findViewById(R.id.btn_prev_page);
        Button btnNext = findViewById(R.id.btn_next_page);
        Button btnAdd = findViewById(R.id.btn_add_user);
        Button btnExit = findViewById(R.id.btn_exit_list);

        btnNext.setOnClickListener(v -> {
            // The count is read fresh on each click. With 30 users, page 1 advances because 20 <
            // 30, but page 2 stops because 30 is not less than 30.
            if ((currentPage + 1) * PAGE_SIZE < dbHelper.getUserCount()) {
                currentPage++;
                loadUsers();
            } else {
                Toast.makeText(UserListActivity.this, "마지막 페이지입니다.", Toast.LENGTH_SHORT).show();
            }
        });

        btnPrev.setOnClickListener(v -> {
            if (currentPage > 0) {
                currentPage--;
                loadUsers();
            } else {
                Toast.makeText(UserListActivity.this, "첫 페이지입니다.", Toast.LENGTH_SHORT).show();
            }
        });

        btnAdd.setOnClickListener(v -> startActivity(new Intent(UserListActivity.this, UserInfoActivity.class)));

        btnExit.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        // Also performs the first load, because onResume follows onCreate.
        super.onResume();
        // 입력창에서 돌아오면 목록 새로고침
        loadUsers();
    }

    private void loadUsers() {
        int offset = currentPage * PAGE_SIZE;
        List<User> users = dbHelper.getUsers(PAGE_SIZE, offset);
        adapter.setOffset(offset); // 오프셋 설정으로 번호 계산
        adapter.setUsers(users);
    }
}
