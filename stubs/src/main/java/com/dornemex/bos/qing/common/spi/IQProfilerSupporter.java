package com.dornemex.bos.qing.common.spi;

import java.sql.PreparedStatement;

/** Stand-in for the hosting platform: the hook the platform runs on each prepared statement it makes. */
public interface IQProfilerSupporter {
    PreparedStatement makeProxy(String sql, PreparedStatement preparedStatement);
}
