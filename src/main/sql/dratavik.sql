-- Schema of the bundled database assets/databases/dratavik.sqlite (version 61).
-- The build runs: sqlite3 <assets>/databases/dratavik.sqlite < src/main/sql/dratavik.sql
-- INT columns hold numbers (ids, flags, counts, levels); TEXT columns hold text and ISO-8601 dates.
-- m...Id columns are local row ids; server ids used by INSERT OR REPLACE are the primary keys.

CREATE TABLE ArticleHeaders (
    articleHeaderId INT PRIMARY KEY,
    language TEXT,
    likeId INT DEFAULT 0,
    likes INT,
    image TEXT,
    imageCaption TEXT,
    imageCredit TEXT,
    slug TEXT,
    hasQuiz INT,
    copyright TEXT,
    isElementary INT,
    datePublished TEXT,
    dateModified TEXT,
    categoryId INT,
    availableGradeLevels TEXT,
    anchorStandardsCovered TEXT,
    storyId INT,
    storyType INT,
    progressivelyDownloaded INT,
    isActive INT,
    englishArticleHeaderId INT,
    spanishArticleHeaderId INT
);

CREATE TABLE Articles (
    articleId INT PRIMARY KEY,
    articleHeaderId INT,
    gradeLevel INT,
    lexileLevel INT,
    absoluteUrl TEXT,
    authorDisplayName TEXT,
    text TEXT,
    title TEXT,
    isOriginal INT,
    constructedResponseDefaultPromptId INT
);
CREATE INDEX ArticlesArticleHeaderId ON Articles (articleHeaderId);

CREATE VIRTUAL TABLE articlesFTS USING fts4 (title, text);

CREATE TABLE Categories (
    categoryId INT PRIMARY KEY,
    displayOrder INT,
    hexColor TEXT,
    alternateHexColor TEXT,
    name TEXT,
    slug TEXT,
    dateCreated TEXT,
    dateModified TEXT
);

CREATE TABLE Subjects (
    subjectId INT PRIMARY KEY,
    displayOrder INT,
    name TEXT,
    slug TEXT,
    dateCreated TEXT,
    dateModified TEXT
);

CREATE TABLE ArticleHeaderSubjects (
    articleHeaderId INT,
    subjectId INT,
    UNIQUE (articleHeaderId, subjectId)
);

CREATE TABLE Quizzes (
    quizId INT PRIMARY KEY,
    articleId INT
);

CREATE TABLE QuizQuestions (
    quizQuestionId INT PRIMARY KEY,
    quizId INT,
    ccAnchorStandard TEXT,
    displayOrder INT,
    correctAnswerId INT,
    questionText TEXT,
    articleWordId INT,
    questionType TEXT
);

CREATE TABLE QuizQuestionChoices (
    quizQuestionChoiceId INT PRIMARY KEY,
    quizQuestionId INT,
    quizQuestionChoiceText TEXT,
    displayOrder INT
);

CREATE TABLE ArticleWords (
    articleWordId INT PRIMARY KEY,
    word TEXT,
    headword TEXT,
    definition TEXT,
    articleId INT
);

CREATE TABLE StudentQuizzes (
    mStudentQuizId INTEGER PRIMARY KEY,
    studentQuizId INT,
    quizId INT,
    dateStarted TEXT,
    dateCompleted TEXT,
    studentProfileId INT,
    synchStatus INT DEFAULT 0
);

CREATE TABLE StudentQuizAnswers (
    mStudentQuizAnswerId INTEGER PRIMARY KEY,
    mStudentQuizId INT,
    studentQuizId INT,
    quizQuestionId INT,
    answerValue INT,
    correctAnswerValue INT,
    state TEXT,
    dateAnswered TEXT,
    synchStatus INT DEFAULT 0
);

CREATE TABLE StudentArticles (
    studentArticleId INT,
    articleId INT,
    articleHeaderId INT,
    studentProfileId INT,
    dateFirstViewed TEXT,
    dateLastViewed TEXT,
    synchStatus INT DEFAULT 0
);

CREATE TABLE StudentVocabularyActivities (
    studentVocabularyActivityId INT PRIMARY KEY,
    studentId INT,
    articleId INT,
    dateStarted TEXT,
    dateCompleted TEXT,
    dateArchived TEXT,
    dateCreated TEXT,
    dateModified TEXT
);

CREATE TABLE StudentVocabularyAnswers (
    studentVocabularyAnswerId INT PRIMARY KEY,
    studentVocabularyActivityId INT,
    quizQuestionId INT,
    answerChoiceId INT,
    dateAnswered TEXT,
    isCorrect INT,
    dateCreated TEXT,
    dateModified TEXT
);

CREATE TABLE StudentAssignmentViewRecords (
    mStudentAssignmentViewRecordId INTEGER PRIMARY KEY,
    studentAssignmentViewRecordId INT,
    assignmentId INT,
    synchStatus INT DEFAULT 0
);

CREATE TABLE Users (
    mUserId INTEGER PRIMARY KEY,
    userId INT,
    externalId TEXT,
    email TEXT,
    firstName TEXT,
    lastName TEXT,
    username TEXT,
    sessionId TEXT,
    hasAnyRoleDefined INT,
    emailVerified INT,
    studentProfileId INT,
    teacherProfileId INT,
    zendeskAuthToken TEXT
);

CREATE TABLE StudentProfiles (
    mStudentProfileId INTEGER PRIMARY KEY,
    studentProfileId INT,
    userId INT,
    softGradeLevel INT,
    isRestricted INT,
    isElementary INT,
    learnerSignup INT
);

CREATE TABLE TeacherProfiles (
    mTeacherProfileId INTEGER PRIMARY KEY,
    teacherProfileId INT,
    userId INT,
    role TEXT,
    validationState TEXT,
    dateTrialStarts TEXT,
    dateTrialEnds TEXT,
    dateSubscriptionStarts TEXT,
    dateSubscriptionEnds TEXT
);

CREATE TABLE Classrooms (
    mClassroomId INTEGER PRIMARY KEY,
    classroomId INT,
    googleClassroomId TEXT,
    grade TEXT,
    name TEXT,
    accessCode TEXT,
    userId INT,
    isElementary INT,
    dateArchived TEXT
);

CREATE TABLE ClassroomsTeachers (
    teacherId INT,
    userId INT,
    classroomId INT,
    firstName TEXT,
    lastName TEXT,
    displayName TEXT
);

CREATE TABLE ReadingClubs (
    readingClubId INTEGER PRIMARY KEY,
    classroomId INT,
    name TEXT,
    description TEXT,
    badgeId INT
);

CREATE TABLE Assignments (
    assignmentId INT,
    userId INT,
    articleHeaderId INT,
    classroomId INT,
    assignedBy TEXT,
    instructions TEXT,
    dateAssigned TEXT,
    dateHidden TEXT,
    dateModified TEXT,
    synchStatus INT DEFAULT 0,
    classroomIds TEXT,
    articleHeaderIds TEXT,
    gradeLevelLock INT,
    dateArchived TEXT,
    studentProfileId INT
);

CREATE TABLE ConstructedResponsePrompt (
    mConstructedResponsePromptId INTEGER PRIMARY KEY,
    constructedResponsePromptId INT,
    text TEXT,
    ccAnchorStandard TEXT,
    language TEXT,
    teacherId INT,
    dateCreated TEXT,
    dateModified TEXT,
    synchStatus INT DEFAULT 0
);

CREATE TABLE ConstructedResponsePromptArticles (
    constructedResponsePromptArticleId INTEGER PRIMARY KEY,
    constructedResponsePromptId INT,
    articleId INT,
    dateCreated TEXT
);

CREATE TABLE ConstructedResponseAnswer (
    mConstructedResponseAnswerId INTEGER PRIMARY KEY,
    constructedResponseAnswerId INT,
    constructedResponsePromptId INT,
    text TEXT,
    dateCreated TEXT,
    dateModified TEXT,
    dateCompleted TEXT,
    articleId INT,
    classroomId INT,
    studentId INT,
    synchStatus INT DEFAULT 0
);

CREATE TABLE ConstructedResponseAnswerReview (
    mConstructedResponseAnswerReviewId INTEGER PRIMARY KEY,
    constructedResponseAnswerReviewId INT,
    text TEXT,
    interpretationsScore INT,
    examplesScore INT,
    supportingScore INT,
    score INT,
    dateShared TEXT,
    dateRevisionRequested TEXT,
    dateCreated TEXT,
    dateModified TEXT,
    constructedResponseAnswerId INT,
    teacherId INT,
    synchStatus INT DEFAULT 0
);

CREATE TABLE ReadingTime (
    articleId INT PRIMARY KEY,
    readingTime INT
);

CREATE TABLE Annotations (
    mAnnotationId INTEGER PRIMARY KEY,
    annotationId INT,
    articleId INT,
    userId INT,
    offset INT,
    length INT,
    penName TEXT,
    text TEXT,
    inResponseToId INT,
    dateCreated TEXT,
    dateModified TEXT,
    dateArchived TEXT,
    synchStatus INT DEFAULT 0
);

CREATE TABLE Licenses (
    licenseId INT PRIMARY KEY,
    product TEXT,
    isSubscription INT,
    isTrial INT,
    dateStarts TEXT,
    dateEnds TEXT,
    isExpired INT,
    isActive INT
);

CREATE TABLE FeaturedContentSets (
    featuredContentSetId INT PRIMARY KEY,
    type TEXT,
    name TEXT,
    slug TEXT,
    displayOrder INT,
    searchQuery TEXT,
    dateModified TEXT,
    isNew INT,
    isActive INT
);

CREATE TABLE CCAnchorStandards (
    standardNumber INT PRIMARY KEY,
    title TEXT
);

CREATE TABLE TextSets (
    textSetId INT PRIMARY KEY,
    slug TEXT,
    title TEXT,
    description TEXT,
    isFeatured INT,
    isPrivate INT,
    copiedFromId INT,
    userId INT,
    heroImageArticleHeaderId INT,
    likes INT,
    likeId INT,
    progressivelyDownloaded INT,
    dateCreated TEXT,
    dateModified TEXT,
    dateArchived TEXT
);

CREATE TABLE TextSetsArticleHeaders (
    textSetArticleHeaderId INT PRIMARY KEY,
    textSetId INT,
    articleHeaderId INT,
    dateCreated TEXT
);

CREATE TABLE TextSetTags (
    textSetTagsId INTEGER PRIMARY KEY,
    textSetId INT,
    tagId INT
);

CREATE TABLE ContentRules (
    tagId INT,
    slug TEXT,
    title TEXT,
    type TEXT,
    displayOrder INT
);

CREATE TABLE ArticleStyleTextures (
    kind TEXT,
    articleId INT,
    src TEXT,
    alt TEXT,
    href TEXT,
    ranges TEXT
);

-- College and Career Readiness Anchor Standards for Reading (Common Core State Standards).
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (1, 'Read closely to determine what the text says explicitly and to make logical inferences from it; cite specific textual evidence when writing or speaking to support conclusions drawn from the text.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (2, 'Determine central ideas or themes of a text and analyze their development; summarize the key supporting details and ideas.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (3, 'Analyze how and why individuals, events, or ideas develop and interact over the course of a text.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (4, 'Interpret words and phrases as they are used in a text, including determining technical, connotative, and figurative meanings, and analyze how specific word choices shape meaning or tone.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (5, 'Analyze the structure of texts, including how specific sentences, paragraphs, and larger portions of the text (e.g., a section, chapter, scene, or stanza) relate to each other and the whole.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (6, 'Assess how point of view or purpose shapes the content and style of a text.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (7, 'Integrate and evaluate content presented in diverse media and formats, including visually and quantitatively, as well as in words.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (8, 'Delineate and evaluate the argument and specific claims in a text, including the validity of the reasoning as well as the relevance and sufficiency of the evidence.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (9, 'Analyze how two or more texts address similar themes or topics in order to build knowledge or to compare the approaches the authors take.');
INSERT INTO CCAnchorStandards (standardNumber, title) VALUES (10, 'Read and comprehend complex literary and informational texts independently and proficiently.');

PRAGMA user_version = 61;
