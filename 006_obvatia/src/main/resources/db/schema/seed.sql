-- The rows the start cannot do without, added only when missing. No licence rows: without a
-- licence the server runs what it runs unlicensed.

-- The server user (ID 0, as the server session's user): the start stores the predefined reports
-- under the system user with the lowest ID. It has no password, so nobody logs in with it.
INSERT INTO SYSTEMUSER (SYSTEMUSER_ID, USERNAME, FULLNAME, ACTIVE, SYSADMIN, LOCKEDOUT, LOGGEDIN)
SELECT 0, 'SERVER', 'Application server', 'N', 'N', 'N', 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEMUSER);

-- The one row of database settings, every switch off.
INSERT INTO DATABASESETTINGS (LOGDBSESSIONAPPSERVER, SCANSEXTRALOGGING, OVERALLUNIQUEGARMENTID, OVERALLUNIQUERESIDENTIALID, USEWEBSERVICES)
SELECT 'N', 'N', 'N', 'N', 'N' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM DATABASESETTINGS);

-- The automatic flags, one row per event type (1 to 43, the row's ID): the start loads them into the
-- cache, where the flag linked to each type is changed; none is linked at first.
INSERT INTO AUTOMATICFLAG (AUTOMATICFLAG_ID, TRANSFERABLE)
SELECT X, 'N' FROM SYSTEM_RANGE(1, 43) WHERE NOT EXISTS (SELECT 1 FROM AUTOMATICFLAG);
