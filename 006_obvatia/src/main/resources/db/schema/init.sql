-- Creates the tables the application server reads at start and at login when they are missing, then
-- the rows the start cannot do without (seed.sql). The H2 stand-in for the Oracle database runs it
-- on every new connection (INIT=RUNSCRIPT FROM 'classpath:db/schema/init.sql' in DBUrl), so every
-- statement leaves existing tables and rows as they are. First the stand-in for what the Oracle server
-- holds (its data dictionary, built-ins and PL/SQL, from stubs/database), which views may call.
RUNSCRIPT FROM 'classpath:db/oracle.sql';
RUNSCRIPT FROM 'classpath:db/schema/system.sql';
RUNSCRIPT FROM 'classpath:db/schema/license.sql';
RUNSCRIPT FROM 'classpath:db/schema/applicationaccess.sql';
RUNSCRIPT FROM 'classpath:db/schema/plant.sql';
RUNSCRIPT FROM 'classpath:db/schema/customer.sql';
RUNSCRIPT FROM 'classpath:db/schema/delivery.sql';
RUNSCRIPT FROM 'classpath:db/schema/garment.sql';
RUNSCRIPT FROM 'classpath:db/schema/scan.sql';
RUNSCRIPT FROM 'classpath:db/schema/product.sql';
RUNSCRIPT FROM 'classpath:db/schema/billing.sql';
RUNSCRIPT FROM 'classpath:db/schema/database.sql';
RUNSCRIPT FROM 'classpath:db/schema/webservices.sql';
RUNSCRIPT FROM 'classpath:db/schema/pwb.sql';
RUNSCRIPT FROM 'classpath:db/schema/ors.sql';
RUNSCRIPT FROM 'classpath:db/schema/rest.sql';
RUNSCRIPT FROM 'classpath:db/schema/contract.sql';
RUNSCRIPT FROM 'classpath:db/schema/message.sql';
RUNSCRIPT FROM 'classpath:db/schema/webservice.sql';
RUNSCRIPT FROM 'classpath:db/schema/session.sql';
RUNSCRIPT FROM 'classpath:db/schema/x.sql';
RUNSCRIPT FROM 'classpath:db/schema/uhf.sql';
RUNSCRIPT FROM 'classpath:db/schema/peripheralagent.sql';
RUNSCRIPT FROM 'classpath:db/schema/seed.sql';
RUNSCRIPT FROM 'classpath:db/schema/data.sql';
