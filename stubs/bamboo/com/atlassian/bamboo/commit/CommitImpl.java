// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.commit;

import com.atlassian.bamboo.author.ChangeAuthor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommitImpl implements Commit {
	private ChangeAuthor author;
	private String comment;
	private Date date;
	private final List<CommitFileImpl> files = new ArrayList<CommitFileImpl>();

	public ChangeAuthor getAuthor() {
		return author;
	}

	public void setAuthor(ChangeAuthor author) {
		this.author = author;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<CommitFileImpl> getFiles() {
		return files;
	}

	public void addFile(CommitFileImpl file) {
		files.add(file);
	}
}
