// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.commit;

import com.atlassian.bamboo.author.ChangeAuthor;

import java.util.Date;
import java.util.List;

public interface Commit {
	ChangeAuthor getAuthor();

	String getComment();

	Date getDate();

	List<CommitFileImpl> getFiles();
}
