-- MariaDB schema of xcell: columns are the field names of cn.ps1.xcell.entity
CREATE TABLE IF NOT EXISTS XFILE (
	xfileId VARCHAR(64) NOT NULL PRIMARY KEY,
	xfileApp VARCHAR(64),
	xfileUser VARCHAR(64),
	xfileComp VARCHAR(64),
	xfileDate VARCHAR(8),
	xfileName VARCHAR(255),
	xfileSize VARCHAR(20),
	xfileFlag VARCHAR(1),
	xfileCode LONGTEXT,
	xfileType VARCHAR(16),
	xfileOrigin VARCHAR(255),
	xfileState VARCHAR(16)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS SPACE (
	spaceApp VARCHAR(64) NOT NULL,
	spaceComp VARCHAR(64) NOT NULL,
	spaceQuota VARCHAR(20),
	spaceFree VARCHAR(20),
	spaceSize VARCHAR(20),
	PRIMARY KEY (spaceApp, spaceComp)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS TEMPL (
	templUri VARCHAR(255) NOT NULL PRIMARY KEY,
	templFile VARCHAR(255) NOT NULL,
	templHost VARCHAR(255),
	templName VARCHAR(255),
	templDown VARCHAR(1),
	templRotate VARCHAR(1) NOT NULL DEFAULT '0',
	templPage VARCHAR(1) NOT NULL DEFAULT '0',
	templWidth VARCHAR(10) NOT NULL DEFAULT '210',
	templHeight VARCHAR(10) NOT NULL DEFAULT '297',
	templSplit VARCHAR(10) NOT NULL DEFAULT '1',
	templPadding VARCHAR(1) NOT NULL DEFAULT '1',
	templFilling VARCHAR(1) NOT NULL DEFAULT '1',
	templLeft VARCHAR(10) NOT NULL DEFAULT '20',
	templRight VARCHAR(10) NOT NULL DEFAULT '20',
	templTop VARCHAR(10) NOT NULL DEFAULT '20',
	templBottom VARCHAR(10) NOT NULL DEFAULT '40',
	templRowNum VARCHAR(5) NOT NULL DEFAULT '30',
	templScope VARCHAR(5) NOT NULL DEFAULT '1'
) DEFAULT CHARSET = utf8mb4;
