package com.sollenor.tasks2;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

public class Job01SetupTest extends AppTest
{
	@Test
	public void setupOpensTaskListWithTheUsersTasks()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		assertTrue(list.getListAdapter().getCount() > 0);
		assertTrue(((TextView)list.findViewById(R.id.lbTaskCount)).getText().toString().contains("(" + list.getListAdapter().getCount() + ")"));
	}
}
