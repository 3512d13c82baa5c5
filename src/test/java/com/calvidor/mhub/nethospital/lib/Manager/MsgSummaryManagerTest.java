/*
 * Saves MsgSummary rows for hospital 1001 through MsgSummaryManager and reads them back by
 * patient, by title and as groups. The tests check that rows are told apart by both archive id and
 * patient id, that title lookup is exact and case-sensitive, and that newer rows come first. The
 * save helper fixes every field except archive id, patient id, title, text and time.
 */
package com.calvidor.mhub.nethospital.lib.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calvidor.mhub.nethospital.lib.bean.MsgSummary;
import com.calvidor.mhub.nethospital.lib.bean.MsgSummaryGroup;

@RunWith(RobolectricTestRunner.class)
public class MsgSummaryManagerTest {
    private static final Date EARLY = new Date(1700000000000L);
    /**
     * LATE is 600000 ms, ten minutes, after EARLY, and this gap sets the order in the lists and
     * groups.
     */
    private static final Date LATE = new Date(1700000600000L);
    private final MsgSummaryManager messages = new MsgSummaryManager(RuntimeEnvironment.getApplication());

    private boolean save(long achiveId, long patientId, String title, String text, Date time) {
        return messages.saveMsgSummary(new MsgSummary(achiveId, patientId, "张三", text, 2, time, "", 0, 1001, "", "",
                title, "", 0));
    }

    @Test
    public void patientsSharingAnArchiveIdKeepTheirOwnRows() {
        assertTrue(save(7, 1, "复诊提醒", "甲", LATE));
        assertTrue(save(7, 2, "复诊提醒", "乙", EARLY));
        // Patient 2's message comes again with a new time: only patient 2's row changes.
        assertTrue(save(7, 2, "复诊提醒", "乙改", LATE));
        assertEquals("甲", messages.getMsgSummary(1001, 1).get(0).getDescription());
        assertEquals("乙改", messages.getMsgSummary(1001, 2).get(0).getDescription());
        assertEquals(1, messages.getMsgSummary(1001, 2).size());
    }

    @Test
    public void titlesMatchExactlyAndAGroupShowsItsNewestMessage() {
        save(1, 3, "Lab_1", "旧", EARLY);
        save(2, 3, "Lab_1", "新", LATE);
        // "Lab21" differs from "Lab_1" only where a SQL LIKE underscore would match any single
        // character, and "lab_1" differs only in case, so neither may be returned by
        // getMsgByTitle.
        save(3, 3, "Lab21", "其它", EARLY);
        save(4, 3, "lab_1", "小写", EARLY);
        List<MsgSummary> lab = messages.getMsgByTitle(1001, 3, "Lab_1");
        assertEquals(2, lab.size());
        // Of the two Lab_1 rows, the LATE one ("新") must come first.
        assertEquals("新", lab.get(0).getDescription());
        // The first group for patient 3 is Lab_1, and it carries the text and time of its newest
        // message.
        MsgSummaryGroup group = messages.getMsgSummaryGroup(1001, 3).get(0);
        assertEquals("Lab_1", group.getTitle());
        assertEquals("新", group.getDescription());
        assertEquals(LATE, group.getArchiveTime());
    }
}
